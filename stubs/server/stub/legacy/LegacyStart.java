package stub.legacy;

import android.content.Intent;
import android.widget.GridView;

import com.evnevo.uacinemaapps.LoadingActivity;
import com.evnevo.uacinemaapps.MainActivity;
import com.evnevo.uacinemaapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.app.AppHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the older app (see README): starts its stubs, runs the launcher
 * LoadingActivity under Robolectric, follows it to MainActivity once its four slots are done,
 * waits for today's movies, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyStart {

    @Test
    public void start() {
        LegacyHost.start();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppHost.idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 60);
        Intent next = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView movies = main.findViewById(R.id.MainList);
        AppHost.idleUntil(() -> movies.getAdapter() != null && movies.getAdapter().getCount() > 0, 60);
        System.out.println("MainActivity shows:");
        for (String text : AppHost.texts(main)) System.out.println("  " + text);
    }
}
