/*
 * Runs both login screens with Config.USE_LOCAL_WEBVIEW forced to false and checks where each
 * sends the user. Before each test, the static field is overwritten in place through
 * sun.misc.Unsafe at its static base and offset. The old value is saved so that @After can put it
 * back for other tests in the same JVM.
 */
package kr.co.calvetro;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Config.USE_LOCAL_WEBVIEW = false: both login screens open the site's auto-login address in the browser. */
public class BrowserLoginTest extends AppTest {
    private Unsafe unsafe;
    private Object base;
    private long offset;
    private Object useLocalWebView;

    @Before
    public void useBrowser() throws Exception {
        Field field = Config.class.getDeclaredField("USE_LOCAL_WEBVIEW");
        // Unsafe's singleton is only reachable through its private theUnsafe field, so that field
        // is opened by reflection.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        unsafe = (Unsafe) theUnsafe.get(null);
        base = unsafe.staticFieldBase(field);
        offset = unsafe.staticFieldOffset(field);
        // Saves the field's current value before the write so useWebView can restore it.
        useLocalWebView = field.get(null);
        unsafe.putObject(base, offset, false);
    }

    @After
    public void useWebView() {
        unsafe.putObject(base, offset, useLocalWebView);
    }

    private void assertOpensAutoLogin(Activity activity, String go) throws InterruptedException {
        // The login screen finishes once it has handed the address to the browser.
        await(activity::isFinishing);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertAutoLogin(browser.getData(), go);
    }

    @Test
    public void bothLoginScreensOpenTheSiteInTheBrowser() throws Exception {
        // This login also saves tester / secret, and LoadingActivity below auto-logs in with that
        // saved pair.
        assertOpensAutoLogin(LoginActivityTest.logIn("tester", "secret"), "/board/list.php?id=7");

        // Granting storage permissions lets LoadingActivity move on without asking and closing.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // With no page given, the auto-login should land on Config.DEFAULT_GOURL.
        assertOpensAutoLogin(Robolectric.buildActivity(LoadingActivity.class).setup().get(), Config.DEFAULT_GOURL);
    }
}
