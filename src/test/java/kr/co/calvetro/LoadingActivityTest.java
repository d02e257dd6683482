/*
 * Covers LoadingActivity's four paths. On a first run with permissions granted, it opens
 * LoginActivity and broadcasts a badge count of 0. If a permission is refused, it shows an alert
 * and closes. If the site accepts the saved login, it opens ViewActivity at the default page. If
 * the site refuses the saved login, it shows an alert and then opens LoginActivity.
 */
package kr.co.calvetro;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoadingActivityTest extends AppTest {

    private LoadingActivity launch() {
        // Starts the activity with the package's launch intent, as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    }

    @Test
    public void firstRunOpensLoginAndClearsBadge() {
        // Permissions are granted up front so the activity does not stop to request them.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        launch();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The first broadcast is expected to be the badge reset, naming LoadingActivity as the
        // badged class.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(LoadingActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void refusedPermissionAlertsThenCloses() {
        // No permissions were granted here, so launching makes the activity request both storage
        // permissions.
        LoadingActivity activity = launch();
        String[] asked = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The answer grants read but refuses write, and one refusal is enough to bring up the
        // alert.
        activity.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // This alert is androidx's AlertDialog, not the framework one, so it is fetched through
        // ShadowDialog and its title is read from its view.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog finish showing before its title view and button are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("권한없음", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoLoginOpensSite() throws Exception {
        saveLogin("tester", "secret");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        LoadingActivity activity = launch();
        await(activity::isFinishing);
        Intent view = nextStarted();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Config.DEFAULT_GOURL, view.getStringExtra("GOURL_AFTER_LOGIN"));
    }

    @Test
    public void refusedAutoLoginAlertsThenOpensLogin() throws Exception {
        // The users file maps tester to secret, so the site answers fail for this saved password.
        saveLogin("tester", "old password");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        LoadingActivity activity = launch();
        // The auto-login request runs in the background, so the test polls until the failure alert
        // is the latest dialog.
        await(() -> "로그인 실패".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그인에 실패했습니다. 다시 로그인해 주시길 바랍니다.", shadowOf(alert).getMessage());
        // Confirming the alert sends the user to LoginActivity and finishes the loading screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
