/*
 * Tests the cinema tab, the cinema detail screen and the map screen. The cinema tab holds a
 * ViewPager with one CinemasFragment page per group, nested in MainActivity's tab fragment. The
 * helpers chain together: tapCinema clicks the tab, showGroup waits until the pager has the page
 * and rows() finds it, and the tap's intent goes to showDetail, which builds CinemaDetailActivity.
 * Loading is asynchronous, so each step polls with AppHost.idleUntil before reading views. Started
 * intents are taken from Robolectric's queue. Cinemas and sessions travel between screens as Gson
 * JSON extras.
 */
package com.zalvevo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.zalvevo.activity.CinemaDetailActivity;
import com.zalvevo.activity.MapActivity;
import com.zalvevo.activity.SeatPreviewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.fragment.CinemasFragment;
import com.zalvevo.server.object.Cinema;
import com.zalvevo.server.object.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cinemas by group (CinemaGroupFragment, CinemasFragment), a cinema's detail (CinemaDetailActivity) and its map (MapActivity). */
@RunWith(RobolectricTestRunner.class)
public class CinemasTest {

    /** Shows a group's page of the cinema tab and waits for its rows. */
    private static RecyclerView showGroup(MainActivity main, int page) {
        // The groups come from the server after the pager is shown; until then it has no page to go to.
        AppHost.idleUntil(() -> main.findViewById(R.id.viewPager) != null
                && ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount() > page, 10);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        // Setting the current item is not enough on its own: the page's fragment must also be laid
        // out and hold at least one row before it is returned.
        AppHost.idleUntil(() -> rows(main, page) != null && rows(main, page).getChildCount() > 0, 30);
        // Returns the same lookup that the wait has just seen succeed.
        return rows(main, page);
    }

    /** The rows of a group's page (a page nested in the cinema tab), once the pager has laid it out in its place. */
    private static RecyclerView rows(MainActivity main, int page) {
        // The pager keeps neighbouring pages alive, so several group fragments can exist at once.
        // The right one is told apart by where it sits in the pager.
        ViewPager groups = main.findViewById(R.id.viewPager);
        // The cinema tab is the fragment in R.id.container, and the group pages are its child
        // fragments.
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment group : tab.getChildFragmentManager().getFragments()) {
            View rows = group.getView();
            // Pages sit side by side, each one pager width wide. With a pager 480 wide, page 2
            // starts at 960. The isLaidOut check matters because an unlaid view reports a left of
            // 0, which would falsely match page 0.
            if (group instanceof CinemasFragment && rows != null && rows.isLaidOut() && rows.getLeft() == page * groups.getWidth()) {
                return (RecyclerView) rows;
            }
        }
        // Null until the page is laid out, which is the condition showGroup's wait polls on.
        return null;
    }

    /** The name and address shown on each row of a group page. */
    private static List<String> shown(RecyclerView rows) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing from the list.
        // Each row contributes its name and then its address.
        for (int i = 0; i < rows.getChildCount(); i++) texts.addAll(AppHost.texts(rows.getChildAt(i)));
        return texts;
    }

    /** Starts the app, opens the cinema tab and taps a cinema's row on a group page; returns what that started. */
    private static Intent tapCinema(MainActivity main, int page, int row) {
        // The tab is clicked first, because showGroup can only find the pager once the tab has
        // been shown.
        main.findViewById(R.id.tab_bar_cinemas).performClick();
        showGroup(main, page).getChildAt(row).performClick();
        // Null if the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the detail of a cinema from its row, as the app does, and waits for its show times to come. */
    private static CinemaDetailActivity openCinema(int page, int row) {
        return showDetail(tapCinema(FilmsTest.startMain(), page, row));
    }

    private static CinemaDetailActivity showDetail(Intent intent) {
        CinemaDetailActivity detail = Robolectric.buildActivity(CinemaDetailActivity.class, intent).setup().get();
        // Relies on the detail having shown a dialog while it loads, and waits until that dialog
        // is no longer showing and the day pager has its adapter.
        AppHost.idleUntil(() -> ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter() != null
                && !ShadowDialog.getLatestDialog().isShowing(), 30);
        return detail;
    }

    private static List<String> filmsOfTheFirstDay(CinemaDetailActivity detail) {
        // Reads the attached rows of the session list, so the titles are those of the first day's
        // page as laid out.
        ListView films = detail.findViewById(R.id.sessionListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < films.getChildCount(); i++) {
            titles.add(((TextView) films.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theCinemaTabListsTheCinemasOfEachGroupAndACinemaOpensItsDetail() {
        MainActivity main = FilmsTest.startMain();
        // Page 0, row 1: the second cinema of the first group.
        Intent next = tapCinema(main, 0, 1);
        assertEquals("戲院", ((TextView) main.findViewById(R.id.tvHeader)).getText().toString());
        // Both rows of the first group, in row order, each giving its name and then its address.
        assertEquals(List.of("海濱戲院", "中環海濱道1號", "金鐘戲院", "金鐘道88號"), shown(rows(main, 0)));

        assertEquals(CinemaDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tapped cinema is passed as JSON under CINEMA_ITEM; here it is site 1002 with houses
        // 1 and 2.
        Cinema cinema = new Gson().fromJson(next.getStringExtra(Constant.CINEMA_ITEM), Cinema.class);
        assertEquals("1002", cinema.siteId);
        assertEquals(List.of("1", "2"), cinema.houseIds);
    }

    @Test
    public void leavingTheCinemaTabTakesItsGroupPagesWithIt() {
        MainActivity main = FilmsTest.startMain();
        main.findViewById(R.id.tab_bar_cinemas).performClick();
        // Waits until the pager holds a page, so that there is something to tear down when the tab
        // changes.
        AppHost.idleUntil(() -> main.findViewById(R.id.viewPager) != null && ((ViewPager) main.findViewById(R.id.viewPager)).getChildCount() > 0, 10);
        main.findViewById(R.id.tab_bar_film).performClick();
        // Running the main looper applies the fragment transaction that the tab switch queued.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CinemasFragment));
    }

    @Test
    public void theDrawersCinemaItemOpensOneTabPerGroupEachWithItsCinemas() {
        MainActivity main = FilmsTest.startMain();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The drawer's cinema item opens the same tab that the tab bar does.
        drawer.getMenu().performIdentifierAction(R.id.btnCinema, 0);
        showGroup(main, 0);
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
        // Three groups, with their titles in pager order.
        assertEquals(3, tabs.getCount());
        assertEquals(List.of("港島", "九龍", "新界"), List.of(tabs.getPageTitle(0), tabs.getPageTitle(1), tabs.getPageTitle(2)));
        assertTrue(drawer.getMenu().findItem(R.id.btnCinema).isChecked());
        // Each later page is shown through showGroup, so its rows are read only once it is laid
        // out in place.
        assertEquals(List.of("九龍灣戲院", "九龍灣宏照道8號", "銀河影院", "尖沙咀廣東道3號"), shown(showGroup(main, 1)));
        assertEquals(List.of("沙田戲院", "沙田正街18號", "屯門戲院", "屯門屯順街1號"), shown(showGroup(main, 2)));
    }

    @Test
    public void theRowOfSite0000OpensItsExternalPageInsteadOfTheDetail() {
        // Page 1, row 1 is the site 0000 cinema. It starts an implicit ACTION_VIEW intent with no
        // component, so the detail screen is never opened.
        Intent next = tapCinema(FilmsTest.startMain(), 1, 1);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.moviehouse.example/chi/cinemas/CinemasGalaxy", next.getDataString());
        assertNull(next.getComponent());
    }

    @Test
    public void theDetailShowsTheCinemaAndItsShowTimesByDateWithFilmInfoAndSeatPreview() {
        CinemaDetailActivity detail = openCinema(0, 0);
        assertEquals(List.of("海濱戲院", "中環海濱道1號"), List.of(
                ((TextView) detail.findViewById(R.id.tvCinemaName)).getText().toString(),
                ((TextView) detail.findViewById(R.id.tvCinemaAddress)).getText().toString()));
        ImageView image = detail.findViewById(R.id.ivCinema);
        // Waits until the image's drawable no longer comes from the placeholder resource, which
        // shows that the cinema's own image has arrived.
        AppHost.idleUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.cinema_placeholder, 30);

        PagerAdapter days = ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter();
        // Four dated pages. Each title ends with a newline and a day label for today or tomorrow.
        assertEquals(4, days.getCount());
        assertTrue(days.getPageTitle(0).toString().endsWith("\n今天"));
        assertTrue(days.getPageTitle(1).toString().endsWith("\n明天"));
        // The first day's list fills after the pager is set, so its two rows are awaited.
        AppHost.idleUntil(() -> filmsOfTheFirstDay(detail).size() == 2, 10);
        assertEquals(List.of("紙老虎", "長途航程"), filmsOfTheFirstDay(detail));

        View firstFilm = ((ListView) detail.findViewById(R.id.sessionListView)).getChildAt(0);
        // The first film shows an info icon. Tapping its title then opens the film popup as a
        // DialogFragment tagged "popup_film_info".
        assertEquals(View.VISIBLE, firstFilm.findViewById(R.id.icInfo).getVisibility());
        firstFilm.findViewById(R.id.llTitle).performClick();
        AppHost.idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("popup_film_info") != null, 30);
        DialogFragment popup = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("popup_film_info");
        // Running the looper lets the popup create its view before its text is read.
        shadowOf(detail.getMainLooper()).idle();
        assertEquals("紙老虎", ((TextView) popup.getView().findViewById(R.id.tvMovieName)).getText().toString());

        RecyclerView times = firstFilm.findViewById(R.id.rvShowtime);
        // The first film has two show times; the second one, at 23:00, is tapped.
        AppHost.idleUntil(() -> times.getChildCount() == 2, 10);
        times.getChildAt(1).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(SeatPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Session session = new Gson().fromJson(preview.getStringExtra(Constant.SESSION_ITEM), Session.class);
        // The tapped session goes to SeatPreviewActivity as JSON under SESSION_ITEM.
        assertEquals(List.of("1001", "F003", "23:00"), List.of(session.siteId, session.filmId, session.getShowtime()));
    }

    @Test
    public void aCinemaWithNoShowTimesShowsNoDates() {
        // Page 2, row 1 is a cinema with no show times. It gets an empty day pager and no session
        // list view at all.
        CinemaDetailActivity detail = openCinema(2, 1);
        assertEquals("屯門戲院", ((TextView) detail.findViewById(R.id.tvCinemaName)).getText().toString());
        assertEquals(0, ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertNull(detail.findViewById(R.id.sessionListView));
    }

    @Test
    public void thePhoneButtonAsksForTheCallPermissionThenCalls() {
        CinemaDetailActivity detail = openCinema(0, 0);
        detail.findViewById(R.id.phoneButton).performClick();
        // Without the permission, a tap only requests CALL_PHONE. Robolectric records the request
        // and queues an ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(shadowOf(detail).getLastRequestedPermission().requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivity().getAction());

        // The permission is granted in the shadow application as well as reported in the result
        // below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The recorded request code is passed back, so the activity recognises the answer as the
        // reply to its own request.
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // tel:21000001 is the number of the cinema at page 0, row 0.
        assertEquals("tel:21000001", call.getDataString());
    }

    @Test
    public void aRefusedCallPermissionCallsNobodyAndAGrantedOneCallsAtOnce() {
        CinemaDetailActivity detail = openCinema(0, 1);
        detail.findViewById(R.id.phoneButton).performClick();
        // Discards the permission request intent, so the next check sees only a call.
        shadowOf(detail).getNextStartedActivity();
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, nothing is started.
        assertNull(shadowOf(detail).getNextStartedActivity());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Remembered so the test can prove that a tap made with the permission already granted
        // asks for nothing more.
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        detail.findViewById(R.id.phoneButton).performClick();
        assertSame(asked, shadowOf(detail).getLastRequestedPermission());
        // tel:21000002 belongs to the cinema at page 0, row 1.
        assertEquals("tel:21000002", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkToACinemaOpensItsDetail() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.movie-house.example/eng/cinema/2001"));
        // Resolves the link through the app's intent filters; links of the /eng/cinema/ form go to
        // CinemaDetailActivity.
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(CinemaDetailActivity.class.getName(), handler.name);

        // Called directly here because no main screen is started in this test.
        AppHost.start();
        // setClassName makes the intent explicit while keeping ACTION_VIEW and the link data. The
        // detail finds the cinema from the link alone: 2001 gives 九龍灣戲院.
        CinemaDetailActivity detail = showDetail(link.setClassName(handler.packageName, handler.name));
        assertEquals("九龍灣戲院", ((TextView) detail.findViewById(R.id.tvCinemaName)).getText().toString());
        assertEquals(4, ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount());
        AppHost.idleUntil(() -> filmsOfTheFirstDay(detail).size() == 2, 10);
        assertEquals(List.of("長途航程", "午夜花園"), filmsOfTheFirstDay(detail));
    }

    @Test
    public void aLinkToAnUnknownCinemaSaysSoAndCloses() {
        AppHost.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.movie-house.example/chi/cinema/9999"));
        // Site 9999 is unknown: the screen shows an alert, and its positive button closes the
        // screen.
        CinemaDetailActivity detail = Robolectric.buildActivity(CinemaDetailActivity.class, link).setup().get();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找不到此戲院。", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so that the close triggered by the button click takes effect.
        shadowOf(detail.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theMapShowsTheCinemasMarkerAtZoom15() throws Exception {
        CinemaDetailActivity detail = openCinema(0, 0);
        detail.findViewById(R.id.mapButton).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        shadowOf(map.getMainLooper()).idle();
        assertEquals("海濱戲院", ((TextView) map.findViewById(R.id.action_bar_title)).getText().toString());

        // A one-element array lets the callback lambda hand back the map object.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        // Running the looper delivers the getMapAsync callback.
        shadowOf(map.getMainLooper()).idle();
        CameraPosition camera = shown[0].getCameraPosition();
        // The camera is centred on the cinema's coordinates at zoom 15.
        assertEquals(List.of(22.2855, 114.1577, 15.0), List.of(camera.target.latitude, camera.target.longitude, (double) camera.zoom));
        // The markers are read from a private field through reflection.
        List<?> markers = (List<?>) field(shown[0], "markers");
        assertEquals(1, markers.size());
        assertEquals("海濱戲院", field(markers.get(0), "title"));
        // The single marker sits exactly where the camera is centred.
        assertEquals(camera.target, field(markers.get(0), "position"));
    }

    /** Reads what the maps stand-in keeps of its markers; the maps API has no getter for them. */
    private static Object field(Object of, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, and
        // throws NoSuchFieldException if the name is absent there.
        Field field = of.getClass().getDeclaredField(name);
        // Needed because the field may be private.
        field.setAccessible(true);
        return field.get(of);
    }
}
