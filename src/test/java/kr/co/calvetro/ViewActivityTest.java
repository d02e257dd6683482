/*
 * Starts ViewActivity with and without a page extra and reads the URL its WebView loaded. With a
 * saved login, the URL is the auto-login address carrying that login and the page. Without the
 * extra, the go parameter is Config.DEFAULT_GOURL.
 */
package kr.co.calvetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewActivityTest extends AppTest {

    private Uri loaded(Intent start) {
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, start).setup().get();
        // Robolectric's WebView shadow records the URL passed to loadUrl, without fetching it.
        return Uri.parse(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void opensThePageLoggedInWithTheSavedLogin() {
        saveLogin("tester", "secret");
        assertAutoLogin(loaded(new Intent(app, ViewActivity.class).putExtra("GOURL_AFTER_LOGIN", "/board/view.php?no=3")), "/board/view.php?no=3");

        // Without the extra, the go parameter falls back to the default page.
        assertEquals(Config.DEFAULT_GOURL, loaded(new Intent(app, ViewActivity.class)).getQueryParameter("go"));
    }
}
