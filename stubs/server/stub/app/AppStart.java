package stub.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.zalvevo.MainActivity;
import com.zalvevo.SplashActivity;
import com.zalvevo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the app (see README): starts the stub server, runs the launcher
 * SplashActivity under Robolectric, follows it to MainActivity once its 3 s are up, waits for the
 * films, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("SplashActivity: " + AppHost.texts(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView films = main.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> films.getAdapter() != null && films.getAdapter().getItemCount() > 0, 30);
        System.out.println("MainActivity shows:");
        for (String text : AppHost.texts(main)) System.out.println("  " + text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("Dialog: " + shown.getTitle() + " " + Arrays.toString(shown.getItems()));
            }
        }
    }
}
