/*
 * Shows the site inside a WebView, already logged in. onCreate takes the page to land on from the
 * intent extra GOURL_AFTER_LOGIN. It reads the saved id and password from DBAdapter and encrypts
 * them through the application's Controller. It then loads the site's android_go.php address with
 * the encrypted values and the page to open.
 */
package kr.co.calvetro;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ViewActivity extends AppCompatActivity {

    private static final String TAG = Config.SITE_CODE + "|ViewActivity";
    private String GOURL_AFTER_LOGIN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        GOURL_AFTER_LOGIN = getIntent().getStringExtra("GOURL_AFTER_LOGIN");
        if (GOURL_AFTER_LOGIN == null) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        // A missing extra and an empty extra both fall back to the default page. The null check
        // must come first, or equals would throw on null.
        if (GOURL_AFTER_LOGIN.equals("")) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        Log.d(TAG, "GOURL_AFTER_LOGIN:" + GOURL_AFTER_LOGIN);

        // The store must be initialised before GetSetting below is called.
        DBAdapter.init(getApplicationContext());
        // The cast needs the application class to be Controller, or it throws ClassCastException.
        Controller aController = (Controller) getApplicationContext();

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Sets a plain WebViewClient so that pages and redirects load inside this WebView and are
        // not handed to another app.
        webView.setWebViewClient(new WebViewClient());

        // 웹뷰는 앱의 로그인 쿠키를 모르므로 자동로그인 URL로 연다
        try {
            // The go page is URL-encoded so its own ? and & do not split the query; for example,
            // /board/list.php?id=7 becomes %2Fboard%2Flist.php%3Fid%3D7.
            webView.loadUrl("http://" + Config.SITE_DOMAIN + "/include/android_go.php?uid=" + aController.encrypt(DBAdapter.GetSetting("USERID", ""))
                    + "&upass=" + aController.encrypt(DBAdapter.GetSetting("USERPASS", ""))
                    + "&go=" + URLEncoder.encode(GOURL_AFTER_LOGIN, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            Log.d(TAG, e.toString());
        }
    }
}
