/*
 * Drives LoginActivity through its form with the site serving the users file from AppTest. A right
 * login is saved with the push token and opens ViewActivity at the requested page. A Korean id
 * logs in and is saved. A wrong password shows an alert and leaves the store empty. An empty field
 * shows an input alert before any request is made.
 */
package kr.co.calvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTest {

    /**
     * Shared with BrowserLoginTest. It starts the screen with a go page as its extra, fills in
     * both fields and presses login, and returns without waiting for the result.
     */
    static LoginActivity logIn(String uid, String upass) {
        Intent start = new Intent().setClassName("kr.co.calvetro", LoginActivity.class.getName()).putExtra("GOURL_AFTER_LOGIN", "/board/list.php?id=7");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        // Runs the work posted during setup before the fields are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.txt_userid)).setText(uid);
        ((EditText) activity.findViewById(R.id.txt_userpass)).setText(upass);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private void awaitAlert(String title) throws InterruptedException {
        await(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void rightLoginIsSavedAndOpensSite() throws Exception {
        LoginActivity activity = logIn("tester", "secret");
        await(activity::isFinishing);
        Intent view = nextStarted();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("/board/list.php?id=7", view.getStringExtra("GOURL_AFTER_LOGIN"));
        assertEquals("tester", DBAdapter.GetSetting("USERID", ""));
        assertEquals("secret", DBAdapter.GetSetting("USERPASS", ""));
        // The saved token is the one the Firebase instance id client hands out during this run.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DBAdapter.GetSetting("USERTOKEN", ""));
    }

    @Test
    public void koreanLoginIsAccepted() throws Exception {
        // Both the id and password are Korean, so this checks they survive encryption and the
        // site's UTF-8 decoding.
        LoginActivity activity = logIn("홍길동", "비밀번호");
        await(activity::isFinishing);
        assertEquals("홍길동", DBAdapter.GetSetting("USERID", ""));
    }

    @Test
    public void wrongPasswordAlertsAndSavesNothing() throws Exception {
        LoginActivity activity = logIn("tester", "guess");
        awaitAlert("로그인 실패");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그인에 실패했습니다. 정보를 확인 후 다시 시도 바랍니다.", shadowOf(alert).getMessage());
        assertEquals("", DBAdapter.GetSetting("USERID", ""));
        // After a failed login the screen stays open for another try.
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void emptyFieldAlertsAndSendsNothing() throws Exception {
        logIn("tester", "");
        awaitAlert("입력오류");
        // No broadcast receiver was registered, which is taken here as the sign that no login
        // request started.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
