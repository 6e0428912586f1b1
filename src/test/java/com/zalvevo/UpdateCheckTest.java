/*
 * Checks the version check MainActivity runs against the stub server. The stub's latest version is
 * set before the activity starts, and the test waits for the alert to appear or for the spinner to
 * go. The @After method puts the stub back at 2.7.4, so a version one test raises does not carry
 * into the next. The second test resumes the same controller twice to show each resume asks again.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.zalvevo.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.app.AppHost;
import stub.app.ApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity asks the server on each resume whether the app must be updated. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Tests raise the stub's version. Resetting it after each test keeps later tests from starting
     * with an update offer.
     */
    @After
    public void serverHasThisVersion() {
        AppHost.server().setLatestVersion("2.7.4");
    }

    /**
     * Sets the first-launch flag to false before setup() so MainActivity starts on its regular
     * path. commit() writes synchronously, so the value is in place first.
     */
    private static ActivityController<MainActivity> start() {
        UAApplication.sharedPreferences.edit().putBoolean("ua.app.isFirstLaunch", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void aNewerVersionOnTheServerGivesAnUpdateDialogWhoseButtonOpensTheStore() {
        // The stub reports 2.8.0. The dialog title quotes that version, the dialog cannot be
        // cancelled, and its positive button should start a VIEW intent for the store page.
        AppHost.start().setLatestVersion("2.8.0");
        MainActivity main = start().get();
        AppHost.idleUntil(() -> AppHost.shownAlert() != null, 10);

        AlertDialog update = AppHost.shownAlert();
        assertEquals("新版本 2.8.0 已推出，請更新程式。", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());
        Button button = update.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("立即更新", button.getText().toString());
        button.performClick();
        // The store intent is waited for rather than read at once; the test waits up to 5 for it
        // to appear.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evnevo.uacinemaapps", store.getDataString());
    }

    /** An answer with an empty error shows nothing; the next resume asks again. */
    @Test
    public void anEmptyErrorShowsNoDialogAndTheNextResumeAsksAgain() {
        ApiStub server = AppHost.start();
        ActivityController<MainActivity> controller = start();
        RecyclerView films = controller.get().findViewById(R.id.recycler_view);
        // The first resume also loads the films, so the test waits for them before counting
        // requests.
        AppHost.idleUntil(() -> films.getAdapter().getItemCount() > 0, 30);

        // Only the update check is under way now, so the spinner goes once it is answered.
        controller.pause().resume();
        // With the default stub answer no alert may show. The wait ends once no ProgressDialog is
        // still showing.
        AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10);
        assertNull(AppHost.shownAlert());

        // Raising the version and resuming once more must now raise the dialog. This proves the
        // earlier empty answer did not stop later checks.
        server.setLatestVersion("3.0");
        controller.pause().resume();
        AppHost.idleUntil(() -> AppHost.shownAlert() != null, 10);
        assertEquals("新版本 3.0 已推出，請更新程式。", shadowOf(AppHost.shownAlert()).getTitle().toString());
    }
}
