package stub.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app under Robolectric: starts the stub server once per JVM, points
 * APIServer at it, installs the device's Android keystore (AndroidKeyStoreProvider),
 * runs the main looper while a call is under way, and reads what a screen shows. The start command
 * and the tests share it.
 */
public final class AppHost {

    private static ApiStub server;

    private AppHost() {
    }

    /**
     * The app's start in a test, called first: points the app at the stub server and gives it a new
     * process's state. Robolectric gives each test a new Application but keeps the app's own statics,
     * so the film list's modes and the cached member go back to their defaults, and the device clock,
     * which Robolectric starts in 1970, is set to the real time of the stub's show days.
     */
    public static ApiStub start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Utils.movieDisplayType = Utils.MovieDisplayType.List;
        Utils.movieAvailability = Utils.MovieAvailability.OnSale;
        APIServer.logoutMember();
        return server();
    }

    /**
     * Starts the stub server and installs the keystore on first use, and sets APIServer.BASE_URL
     * and PAYMENT_FORM to the server.
     */
    public static synchronized ApiStub server() {
        if (server == null) {
            server = new ApiStub();
            server.start();
            AndroidKeyStoreProvider.install();
        }
        String fixed = "https://www.movie-house.example";
        if (!APIServer.BASE_URL.equals(server.baseUrl())) {
            APIServer.PAYMENT_FORM = APIServer.PAYMENT_FORM.replace(fixed, server.baseUrl());
            APIServer.BASE_URL = server.baseUrl();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the time limit. */
    public static void idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the screen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The texts of the visible text views of an activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under a view (a dialog's decor view, say), in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** The alert dialog on screen, the loading spinner (a ProgressDialog) left out; null when none. */
    public static AlertDialog shownAlert() {
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) shown = (AlertDialog) dialog;
        }
        return shown;
    }

    /** The page that the stub server serves at a URL a WebView was asked to load. */
    public static String page(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
