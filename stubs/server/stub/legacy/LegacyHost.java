package stub.legacy;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.uacinemaapps.MainApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part for the older app under Robolectric: starts the CityLine stub and the ad and
 * usage-log stub once per JVM, points CLAPIUtil's catalogue URL at the first and the JVM's HTTP
 * proxy at the second. The start command and the tests share it; for the main
 * looper and the screen's texts they use stub.app.AppHost.
 * Robolectric gives each test a new Application but keeps the app's own statics, so start() also
 * drops the ResourceTaker singleton of an earlier test and runs MainApplication.onCreate again,
 * as a new process on a device would.
 */
public final class LegacyHost {

    private static CityLineStub cityLine;
    private static AdReportStub ads;

    private LegacyHost() {
    }

    /** Points the older app at the stubs and gives it a fresh process state; call first in a test. */
    public static CityLineStub start() {
        CityLineStub stub = cityLine();
        try {
            Field self = _AbstractResourceTaker.class.getDeclaredField("_self");
            self.setAccessible(true);
            self.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        return stub;
    }

    public static synchronized CityLineStub cityLine() {
        if (cityLine == null) {
            cityLine = new CityLineStub();
            cityLine.start();
            ads = new AdReportStub();
            ads.start();
        }
        ads.useAsProxy();
        CLAPIUtil.BASE_URL = cityLine.apiUrl();
        return cityLine;
    }

    public static AdReportStub ads() {
        cityLine();
        return ads;
    }
}
