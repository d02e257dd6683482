/*
 * Checks the app's Firebase services by starting them with intents, as the platform delivers
 * pushes. A message posts a notification on the app's channel, keyed by its fidx, whose tap opens
 * ViewActivity at the message's link. It also stores and broadcasts the badge count. The tests
 * also cover an empty link, an empty message, several notifications at once, and logging of token
 * refreshes.
 */
package kr.co.calvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Pushes as the host does: an intent started on the service that the manifest registers for it. */
public class PushTest extends AppTest {

    @SuppressWarnings("unchecked")
    private void deliver(String registeredFor, Intent intent) throws ClassNotFoundException {
        // Restricting the intent to the app's package makes resolveService return the app's own
        // service for that action.
        Intent filter = new Intent(registeredFor).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(filter, 0).serviceInfo.name;
        // Builds the resolved class by name and calls startCommand with flags 0 and start id 1,
        // which runs onStartCommand with the intent.
        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    private Notification push(String fidx, String link, String message) throws ClassNotFoundException {
        // The intent's extras become the message's data map; for example, fidx becomes 7 and badge
        // becomes 3.
        deliver("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("fidx", fidx).putExtra("title", "새 글")
                .putExtra("message", message).putExtra("link", link).putExtra("badge", "3"));
        // Notifications are looked up by fidx parsed as an int, so push("7", …) reads notification
        // 7.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(fidx));
    }

    private String linkOf(Notification notification) {
        // Reads the intent the notification's tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ViewActivity.class.getName(), tap.getComponent().getClassName());
        return tap.getStringExtra("GOURL_AFTER_LOGIN");
    }

    @Test
    public void messagePostsNotificationAndSetsBadge() throws Exception {
        Notification notification = push("7", "/board/view.php?no=7", "댓글이 달렸습니다");
        assertEquals(Config.NOTI_CHANNEL_ID, notification.getChannelId());
        assertEquals("새 글", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("댓글이 달렸습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/board/view.php?no=7", linkOf(notification));
        // The badge is stored as the string 3 but broadcast as the int 3.
        assertEquals("3", DBAdapter.GetSetting("badge_count", ""));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(LoadingActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void emptyLinkOpensDashboardAndEmptyMessagePostsNothing() throws Exception {
        // An empty link falls back to /include/dashboard.php.
        assertEquals("/include/dashboard.php", linkOf(push("8", "", "알림")));
        // An empty message posts nothing, so notification 9 is null.
        assertEquals(null, push("9", "/x.php", ""));
    }

    @Test
    public void olderNotificationKeepsItsOwnLink() throws Exception {
        Notification older = push("10", "/board/view.php?no=10", "첫 글");
        push("11", "/board/view.php?no=11", "둘째 글");
        // A later notification must not replace the link saved in an earlier one's tap intent.
        assertEquals("/board/view.php?no=10", linkOf(older));
    }

    @Test
    public void tokenRefreshIsLogged() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The INSTANCE_ID_EVENT service runs onTokenRefresh.
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
        // The NEW_TOKEN action makes the messaging service call onNewToken with the current token.
        deliver("com.google.firebase.MESSAGING_EVENT", new Intent(FirebaseMessagingService.NEW_TOKEN));
        // Each path should log the same line once, which makes two entries in all.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("token = " + token)).count());
    }
}
