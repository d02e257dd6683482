/*
 * Base for the Robolectric tests. Once per class, it writes a temporary users file and starts
 * SiteStandIn on it. It then points the JVM's HTTP proxy at that server, so every plain-HTTP
 * request the app makes reaches it. Before each test, the settings store is wiped, and helpers
 * save a login, wait on background work, check an auto-login address and read the next started
 * activity.
 */
package kr.co.calvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import site.SiteStandIn;

/** The app as Robolectric runs it, its requests sent through a proxy to the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer site;
    Application app;

    @BeforeClass
    public static void startSite() throws Exception {
        Path users = Files.createTempFile("users", ".properties");
        Files.writeString(users, "tester=secret\n홍길동=비밀번호\n");
        // Port 0 lets the system pick a free port, which is read back on the proxy lines below.
        site = SiteStandIn.start(0, users.toString());
        // Java's HTTP client honours these properties, so requests for Config.SITE_DOMAIN go to
        // the local server whatever the domain resolves to.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    @Before
    public void openStore() {
        app = RuntimeEnvironment.getApplication();
        DBAdapter.init(app);
        // Clears every setting so that no saved login leaks from one test into the next.
        DBAdapter.DeleteSettingAll();
    }

    void saveLogin(String uid, String upass) {
        DBAdapter.SetSetting("USERID", uid);
        DBAdapter.SetSetting("USERPASS", upass);
        // Stores a complete saved login (id, password and push token), as a finished login would
        // leave it.
        DBAdapter.SetSetting("USERTOKEN", "token");
    }

    /** Runs the main looper until the app's background work has done what is awaited. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about ten seconds. The sleep lets the background
        // threads run, and idling the main looper runs the callbacks they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the wait ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    /** The site's auto-login address, with the login tester / secret and the page go. */
    static void assertAutoLogin(Uri url, String go) {
        // Clearing the query compares only the scheme, host and path.
        assertEquals("http://" + Config.SITE_DOMAIN + "/include/android_go.php", url.buildUpon().clearQuery().toString());
        // Trimmed because decrypt keeps the space padding; for example, tester comes back followed
        // by ten spaces.
        assertEquals("tester", new Controller().decrypt(url.getQueryParameter("uid")).trim());
        assertEquals("secret", new Controller().decrypt(url.getQueryParameter("upass")).trim());
        assertEquals(go, url.getQueryParameter("go"));
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
