/*
 * Startup screen that chooses where the user goes next. onCreate reads the target page (the intent
 * extra or the default), clears the launcher badge, loads saved credentials from DBAdapter and
 * checks the storage permissions. gonext runs once both permissions are held, either right away or
 * from onRequestPermissionsResult. With no saved credentials it opens LoginActivity. Otherwise it
 * registers mHandleMessageReceiver, shows a progress dialog and calls Controller.android_login in
 * an AsyncTask. The receiver then opens the page, shows a network error and closes, or sends the
 * user back to LoginActivity. onDestroy cancels the task and unregisters the receiver.
 */
package kr.co.calvetro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.net.URLEncoder;
import java.util.List;

public class LoadingActivity extends AppCompatActivity {

    private static final String TAG = Config.SITE_CODE + "|LoadingActivity";
    private ProgressDialog pdia;
    /**
     * Set only in gonext's login branch; the receiver uses it later to encrypt for the browser
     * URL.
     */
    Controller aController;
    AsyncTask<Void, Void, Void> mTask;
    /**
     * Page path opened after login, passed on to ViewActivity, the browser URL or LoginActivity.
     */
    private String GOURL_AFTER_LOGIN = "";
    private String USERID = "";
    private String USERPASS = "";
    private String USERTOKEN = "";

    /**
     * Both flags must be true before gonext runs; before API 23 they are set directly.
     */
    private boolean Has_WRITE_EXTERNAL_STORAGE_Permission = false;
    private boolean Has_READ_EXTERNAL_STORAGE_Permission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        //intent 에 GOURL 넘어왔는지 확인
        GOURL_AFTER_LOGIN = getIntent().getStringExtra("GOURL_AFTER_LOGIN");
        // A missing extra and an empty extra both fall back to Config.DEFAULT_GOURL.
        if (GOURL_AFTER_LOGIN == null) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        if (GOURL_AFTER_LOGIN.equals("")) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        Log.d(TAG, "GOURL_AFTER_LOGIN:" + GOURL_AFTER_LOGIN);

        // Has to run before the GetSetting calls below, which open the database through the helper
        // it creates.
        DBAdapter.init(getApplicationContext());

        //앱 시작 시 런처 배지 지움
        setBadge(this, 0);

        //조건 채크
        USERID = DBAdapter.GetSetting("USERID", "");
        USERPASS = DBAdapter.GetSetting("USERPASS", "");
        USERTOKEN = DBAdapter.GetSetting("USERTOKEN", "");

        Log.d(TAG, USERID);

        //필요 권한 확인
        Get_Require_Permission();

        // If a permission is still missing, a request is pending and onRequestPermissionsResult
        // calls gonext once both are granted.
        if (Has_WRITE_EXTERNAL_STORAGE_Permission && Has_READ_EXTERNAL_STORAGE_Permission) {
            gonext();
        }
    }

    /**
     * The credential fields are never null here, because GetSetting was given "" as the default.
     * If any one of the three is empty, the user goes to the login form.
     */
    private void gonext() {
        // 세팅 정보 존재채크
        if (USERID.equals("") || USERPASS.equals("") || USERTOKEN.equals("")) {
            //로그인 화면으로
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
            finish();
        } else {
            //로그인 진행
            aController = (Controller) getApplicationContext();

            // Registered before the task starts so that the broadcast from android_login cannot
            // arrive without a listener. Just before this, getApplicationContext() is cast to
            // Controller.
            registerReceiver(mHandleMessageReceiver, new IntentFilter(Config.LOGIN_RESULT_MESSAGE_ACTION));

            pdia = new ProgressDialog(this);
            // Cannot be dismissed by the user; only the receiver's cancel calls close it.
            pdia.setCancelable(false);
            pdia.setMessage("로그인 중...");
            pdia.show();


            mTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    //로그인 API 실행
                    aController.android_login(getApplicationContext(), USERID, USERPASS, USERTOKEN);

                    //이 메서드가 끝나면 mHandleMessageReceiver 에서 로그인 결과값 받음
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Clearing the reference stops onDestroy from cancelling a task that has
                    // already finished.
                    mTask = null;
                }
            };

            mTask.execute(null, null, null);
        }//else
    }

    /**
     * On API 23 and later, requests both permissions together if either one is missing. The answer
     * comes later through onRequestPermissionsResult, not as a return value.
     */
    public void Get_Require_Permission() {
        //23 이상이면 아래 처럼 해주어야 함
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //특정 권한을 가지고 있는지 체크 (WRITE_EXTERNAL_STORAGE 권한)
            boolean must_accept_permission = false;
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                must_accept_permission = true;
            } else    //체크되면
                Has_WRITE_EXTERNAL_STORAGE_Permission = true;


            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                must_accept_permission = true;
            } else    //체크되면
                Has_READ_EXTERNAL_STORAGE_Permission = true;

            if (must_accept_permission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
            }
        } else {
            Has_WRITE_EXTERNAL_STORAGE_Permission = true;
            Has_READ_EXTERNAL_STORAGE_Permission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        Log.d(TAG, "권한 요청 응답 옴");
        // An empty result array does nothing, so the screen stays open without moving on.
        if (grantResults.length > 0) {
            boolean allowAll = true;
            for (int i = 0; i < grantResults.length; i++) {
                //권한 채크
                Log.d(TAG, "Permission: " + permissions[i] + " was " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //하나라도 거부하면
                    allowAll = false;
                    // A single denial is enough: the dialog's button closes the activity, and
                    // gonext is never reached.
                    alert_must_accept();
                    break;
                }
            }
            if (allowAll) {
                gonext();
            }
        }//grantResults.length>0
    }

    private void alert_must_accept() {
        String msg = "권한에 동의해 주셔야 합니다. 종료합니다.";
        String title = "권한없음";
        String yes = "확인";

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {

        if (mTask != null) {
            mTask.cancel(true);
        }
        // In the no-credentials path the receiver was never registered, and unregistering it
        // throws IllegalArgumentException, which the catch absorbs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Broadcasts a badge-count update for this app's launcher activity; LoadingActivity passes 0
     * to clear the badge. If no launcher activity is found, nothing is sent.
     */
    private static void setBadge(Context context, int count) {
        try {
            String launcherClassName = getLauncherClassName(context);
            if (launcherClassName == null) {
                Log.d(TAG, "클래스이름 없음");
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.d(TAG, "배지 업데이트 오류:" + e.toString());
        }
    }

    /**
     * Looks through all launcher activities and returns the first whose package matches this app,
     * comparing without regard to case. It returns null if none matches or the lookup throws.
     */
    private static String getLauncherClassName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                    return resolveInfo.activityInfo.name;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "배지 업데이트 오류:" + e.toString());
            return null;
        }
        return null;
    }

    /**
     * Handles the broadcast from Controller. A missing extra or a null message throws, and the
     * empty catch drops it, so the progress dialog stays open.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String returnValue = "";

            try {
                Bundle bundle = intent.getExtras();
                returnValue = bundle.getString(Config.LOGIN_MESSAGE);
                Log.d(TAG, "방송으로 받은 메세지:" + returnValue);

                if (returnValue.equals("success")) {
                    pdia.cancel();
                    // true opens ViewActivity in the app; false hands the login to an external
                    // browser.
                    if (Config.USE_LOCAL_WEBVIEW) {
                        Intent i = new Intent(context, ViewActivity.class);
                        // NEW_TASK is set because the receiver's context starts the activity;
                        // CLEAR_TOP removes any ViewActivity already above it in the task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("GOURL_AFTER_LOGIN", LoadingActivity.this.GOURL_AFTER_LOGIN);
                        context.startActivity(i);
                    } else {
                        // Overwrites the stored plain values with their encrypted hex, which is
                        // what android_go.php receives.
                        USERID = aController.encrypt(USERID);
                        USERPASS = aController.encrypt(USERPASS);

                        // The path is URL-encoded because it becomes a query value:
                        // "/include/dashboard.php" becomes "%2Finclude%2Fdashboard.php".
                        String goUrl = URLEncoder.encode(LoadingActivity.this.GOURL_AFTER_LOGIN, "UTF-8");

                        String loginUrl = "http://" + Config.SITE_DOMAIN + "/include/android_go.php?uid=" + USERID + "&upass=" + USERPASS + "&go=" + goUrl;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
                        startActivity(i);
                    }
                    // Runs in both success paths, so this screen leaves the back stack.
                    finish();

                } else if (returnValue.equals("network fail")) {
                    // Covers "network fail": after five empty replies, the user's only choice is
                    // to close the app screen.
                    pdia.cancel();

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("로그인 실패");

                    // Setting Dialog Message
                    alertDialog.setMessage("서버에 접속할 수 없습니다.");

                    // Setting OK Button
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                } else {
                    // Any other reply, including "fail", sends the user to LoginActivity and
                    // passes the same target page along.
                    pdia.cancel();

                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .create();

                    // Setting Dialog Title
                    alertDialog.setTitle("로그인 실패");

                    // Setting Dialog Message
                    alertDialog.setMessage("로그인에 실패했습니다. 다시 로그인해 주시길 바랍니다.");

                    // Setting OK Button
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            //로그인 화면으로
                            Intent i = new Intent(getApplicationContext(),
                                    LoginActivity.class);
                            i.putExtra("GOURL_AFTER_LOGIN", LoadingActivity.this.GOURL_AFTER_LOGIN);
                            startActivity(i);
                            finish();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
            } catch (Exception e) {

            }
        }
    };
}
