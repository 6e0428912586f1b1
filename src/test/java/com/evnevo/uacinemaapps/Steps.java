package com.evnevo.uacinemaapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.robolectric.Shadows.shadowOf;

/** The user's steps through the booking screens, shared by the booking tests. */
final class Steps {

    private Steps() {
    }

    static ResourceTaker rat() {
        return ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The extras that a show time of the movie or cinema screen passes, for tomorrow's show (sales open). */
    static Intent show(String showGroupId, String showId, String venueId) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return new Intent(RuntimeEnvironment.getApplication(), ShowDetailActivity.class).putExtra("SHOWGROUPID", showGroupId).putExtra("SHOWID", showId)
                .putExtra("VENUEID", venueId).putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime())).putExtra("FROM", "MOVIEDETAIL");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity from) {
        AppHost.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 60);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the seat plan page; returns its free seats, each as the four values that function.js hands to addSeat. */
    static List<String[]> seatPlan(Activity screen) {
        WebView plan = screen.findViewById(R.id.webViewSeatTable);
        AppHost.idleUntil(() -> shadowOf(plan).getLastLoadDataWithBaseURL() != null && ((TextView) screen.findViewById(R.id.textSchPrice)).length() > 0, 60);
        return seats(shadowOf(plan).getLastLoadDataWithBaseURL().data);
    }

    /** The seats that the stub's seat plan page of the show offers now, as the next screen to load it would see them. */
    static List<String> free(String showId) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String[] seat : seats(new String(new URL(LegacyHost.cityLine().apiUrl() + "/seatplan/" + showId).openStream().readAllBytes()))) ids.add(seat[0]);
        return ids;
    }

    private static List<String[]> seats(String page) {
        Matcher m = Pattern.compile("seatid=\"(\\w+)\" segmentid=\"(\\w+)\" sortorder=\"(\\d+)\" ticketkey=\"([\\w-]+)\"").matcher(page);
        List<String[]> seats = new ArrayList<>();
        while (m.find()) seats.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
        return seats;
    }

    /** The page's part: a tap on a seat, as function.js passes it to the bridge. */
    static boolean tap(Activity screen, String[] seat) {
        WebView plan = screen.findViewById(R.id.webViewSeatTable);
        return ((_AbstractViewController) shadowOf(plan).getJavascriptInterface("ViewController")).addSeat(seat[0], seat[1], seat[2], seat[3]);
    }

    /** The first n free seats side by side in one segment. */
    static List<String[]> run(Activity screen, int n) {
        List<String[]> seats = seatPlan(screen);
        for (int i = 0; i + n <= seats.size(); i++) {
            if (seats.get(i)[1].equals(seats.get(i + n - 1)[1]) && Integer.parseInt(seats.get(i + n - 1)[2]) - Integer.parseInt(seats.get(i)[2]) == n - 1) {
                return new ArrayList<>(seats.subList(i, i + n));
            }
        }
        throw new AssertionError("no " + n + " free seats side by side");
    }

    static void tapRun(Activity screen, int n) {
        for (String[] seat : run(screen, n)) tap(screen, seat);
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        AppHost.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 60);
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Waits until a message with this text is showing, and returns it. */
    static AlertDialog message(String text) {
        AppHost.idleUntil(() -> find(text) != null, 60);
        return find(text);
    }

    private static AlertDialog find(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    static String text(Object holder, int id) {
        View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Activity) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The first view under root with this id whose text passes the test. */
    static TextView find(View root, int id, Pattern text) {
        if (root.getId() == id && text.matcher(((TextView) root).getText()).matches()) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The payment page's part: the ticket screen has opened the page; this pays there with the
     * card, follows where the page leads, hands the page's result back and returns the page.
     */
    static SettingWebActivity payOnPage(SelectTicketTypeActivity tickets, String card) throws Exception {
        Intent intent = next(tickets);
        SettingWebActivity page = start(SettingWebActivity.class, intent);
        WebView view = page.findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl(), base = url.substring(0, url.lastIndexOf('/'));
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/pay?key=" + url.substring(base.length() + 1) + "&card=" + card + "&expiry=12%2F30").openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, conn.getHeaderField("Location"));
        shadowOf(tickets).receiveResult(intent, shadowOf(page).getResultCode(), null);
        return page;
    }
}
