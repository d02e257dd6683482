/*
 * Turns incoming FCM data messages into a launcher badge update and a system notification.
 * onMessageReceived passes any message with a non-empty data map to sendNotification.
 * sendNotification reads fidx, title, message, link and badge, saves the badge through DBAdapter,
 * and updates the badge through setBadge, which uses getLauncherClassName. When the message text
 * is non-empty, it posts a notification whose tap opens ViewActivity or LoadingActivity with the
 * link. On Android O and later, a channel is created the first time it is needed.
 */
package kr.co.calvetro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BRIGHTDESK|Service";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage != null) {
            // Messages whose data map is empty are ignored, so a notification-only payload shows
            // nothing from this code.
            if (remoteMessage.getData().size() > 0) {
                sendNotification(remoteMessage);
            }
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {

        String fidx = remoteMessage.getData().get("fidx");
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");
        String link = remoteMessage.getData().get("link");
        String badge = remoteMessage.getData().get("badge");

        // A missing link and an empty link both fall back to Config.DEFAULT_GOURL, with the null
        // check first so equals never runs on null.
        if (link==null) link = Config.DEFAULT_GOURL;
        if (link.equals("")) link = Config.DEFAULT_GOURL;
        // fidx must be an integer string; a null or non-numeric value throws here, before the
        // badge is stored or any notification is posted.
        int notificationId = Integer.parseInt(fidx);
        // badge 값이 숫자가 아니면 여기서 예외가 난다.
        int badgeCount = Integer.parseInt(badge);
        Log.d(TAG,"fcm message received:"+message+"|"+link+"|"+badge);

        // 배지 숫자는 로컬 설정에 저장하고 런처 아이콘에 표시한다.
        DBAdapter.init(getApplicationContext());
        // Runs only after both numbers parsed, so the stored string is always numeric.
        DBAdapter.SetSetting("badge_count", badge);
        setBadge(this, badgeCount);

        // An empty message still updates the badge but posts no notification.
        if (message.length() > 0) {


            PendingIntent contentIntent = null;
            if (Config.USE_LOCAL_WEBVIEW) {

                // 네이티브 webview 사용
                Intent intent = new Intent(this, ViewActivity.class);
                intent.putExtra("GOURL_AFTER_LOGIN", link);
                // fidx is both the request code and the notify id, so a second message with fidx
                // "12" replaces notification 12, and FLAG_UPDATE_CURRENT swaps in its new link.
                contentIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            } else {

                // 외부 브라우저 사용. 로딩화면(LoadingActivity)을 띄운다.
                Intent intent = new Intent(this, LoadingActivity.class);
                intent.putExtra("GOURL_AFTER_LOGIN", link);
                contentIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            // 오레오 버전때문에... 채널이름을 활용해야 하네
            String channelId = Config.NOTI_CHANNEL_ID;
            String channelDescription = Config.NOTI_CHANNEL_DESC;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // API 26 and later need a channel for the notification to appear.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                // The channel is built only when absent; once it exists, the system keeps its
                // sound and importance, so changing these settings here does not affect installed
                // apps.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                if (notificationChannel == null){
                    notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableVibration(true);//진동그것도 설정되야하네.
                    notificationChannel.setSound(defaultSoundUri, audioAttributes); //노티피케이션 채널에 사운드설정

                    //뱃지설정
                    notificationChannel.setShowBadge(true);

                    notificationManager.createNotificationChannel(notificationChannel);//채널을 노티매니저에...
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

                Notification notification = builder.setSmallIcon(R.drawable.noti_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .build();

                notificationManager.notify(notificationId, notification);
            } else {//오레오 버전이 아닌 경우에는 채널아이디 활용범위 확 줄어들어서 notificationBuilder로...
                // Before O the channel id is ignored, so an empty string is passed.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "");
                Notification notification = notificationBuilder.setSmallIcon(R.drawable.noti_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .build();
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * 런처 아이콘의 배지 숫자를 브로드캐스트로 갱신한다.
     *
     * @param context
     * @param badgeCount
     */
    private static void setBadge(Context context, int badgeCount){
        try {
            String launcherClassName = getLauncherClassName(context);
            // Without a launcher activity there is no class name for the broadcast, so nothing is
            // sent.
            if(launcherClassName == null){
                Log.d(TAG,"클래스이름 없음");
                return;
            }

            // Sent as an implicit broadcast; only launchers listening for this action change the
            // icon badge.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);

            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.d(TAG,"배지 업데이트 오류:"+ e.toString());
        }
    }

    /**
     * Queries all MAIN/LAUNCHER activities and returns the first whose package matches this app,
     * compared ignoring case; returns null if none matches or the query throws.
     */
    private static String getLauncherClassName(Context context) {
        try{
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo: resolveInfoList){
                if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())){
                    return resolveInfo.activityInfo.name;
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"배지 업데이트 오류:"+ e.toString());
        }
        return null;
    }

    /**
     * Only logs the new token; LoginActivity fetches the current token itself before logging in.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "token = " + token);

    }


}
