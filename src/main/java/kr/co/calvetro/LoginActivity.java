/*
 * Shows the login form, but binds its views and the login button only after the Firebase instance
 * ID token has been fetched; if that fetch fails, an alert closes the screen. A click checks that
 * user id, password and token are all non-empty. It then registers mHandleMessageReceiver, shows a
 * progress dialog that cannot be dismissed, and calls Controller.android_login on a background
 * thread. The outcome arrives later as a broadcast to mHandleMessageReceiver, which reads the
 * static userid, userpass and token and the field GOURL_AFTER_LOGIN. On "success" it opens
 * ViewActivity or an external browser and finishes; otherwise it shows an alert.
 */
package kr.co.calvetro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "BRIGHTDESK|LoginActivity";

    Controller aController = null;
    EditText txt_userid=null;
    EditText txt_userpass=null;
    Button btn_login=null;

    /**
     * Static, so the values stay readable by the receiver after the click handler returns; each
     * click overwrites them with the current field contents.
     */
    public static String userid="";
    public static String userpass="";
    /**
     * Stays empty until the instance ID task succeeds, and the click check rejects an empty token.
     */
    public static String token="";

    /**
     * Created on each valid click and cancelled only by the receiver, because it is not cancelable
     * by the user.
     */
    private ProgressDialog pdia;

    /**
     * Kept so onDestroy can cancel a login still in flight; onPostExecute clears it once the
     * background call returns.
     */
    AsyncTask<Void,Void,Void> mTask;

    /**
     * Target page passed on after a successful login, either to ViewActivity or into the browser
     * auto-login URL.
     */
    private String GOURL_AFTER_LOGIN="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // intent 파라메터에서 이동할 URL을 알아낸다.
        GOURL_AFTER_LOGIN = getIntent().getStringExtra("GOURL_AFTER_LOGIN");
        // The null check has to run before equals, or a missing extra would throw; both a missing
        // and an empty extra fall back to Config.DEFAULT_GOURL.
        if (GOURL_AFTER_LOGIN==null) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        if (GOURL_AFTER_LOGIN.equals("")) GOURL_AFTER_LOGIN = Config.DEFAULT_GOURL;
        Log.d(TAG,"GOURL_AFTER_LOGIN:"+GOURL_AFTER_LOGIN);

        // The view lookups and the button listener are set inside the success branch, so until the
        // token arrives the button does nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            token = task.getResult().getToken();

                            // The application object must be a Controller, or this cast throws
                            // ClassCastException.
                            aController = (Controller) getApplicationContext();
                            txt_userid = findViewById(R.id.txt_userid);
                            txt_userpass = findViewById(R.id.txt_userpass);
                            btn_login = findViewById(R.id.btn_login);

                            // main button bind
                            btn_login.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    userid = txt_userid.getText().toString();
                                    userpass = txt_userpass.getText().toString();

                                    Log.d(TAG,"로그인 시작:"+userid);

                                    // Any empty value only shows an alert, for example id "abc"
                                    // with an empty password, so no receiver is registered and no
                                    // request is sent.
                                    if (userid.equals("") || userpass.equals("") || token.equals("")) {
                                        AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();
                                        alert.setTitle("입력오류");
                                        alert.setMessage("로그인 정보를 모두 입력해주세요.");
                                        alert.setButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alert.show();
                                    } else {
                                        // broadcast receiver 설정. 로그인 결과를 받는다.
                                        registerReceiver(mHandleMessageReceiver,
                                                new IntentFilter(Config.LOGIN_RESULT_MESSAGE_ACTION));

                                        pdia = new ProgressDialog(LoginActivity.this);
                                        pdia.setCancelable(false);
                                        pdia.setMessage("로그인 중...");
                                        pdia.show();


                                        mTask = new AsyncTask<Void,Void,Void>() {
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... arg0) {
                                                // The result is not returned here; the outcome is
                                                // expected as a Config.LOGIN_RESULT_MESSAGE_ACTION
                                                // broadcast.
                                                aController.android_login(getApplicationContext(), userid, userpass, token);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void param) {
                                                // 화면 전환과 종료는 Receiver에서 처리한다.
                                                mTask = null;
                                            }
                                        };
                                        // The three nulls fill the Void varargs, which
                                        // doInBackground ignores.
                                        mTask.execute(null, null, null);
                                    }
                                }
                            });

                        } else {
                            AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();
                            alert.setTitle("실패");
                            alert.setMessage("토큰을 추출할 수 없습니다. 다시 시도 바랍니다.");
                            alert.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alert.show();
                        }

                    }
                });



    }



    // 로그인이 끝나고 결과를 받는다
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                // Three cases follow: "success", "network fail", and any other string as a
                // credential failure; a missing extra or null message throws and ends in the empty
                // catch, leaving the progress dialog shown.
                String newMessage = intent.getExtras().getString(Config.LOGIN_MESSAGE);
                Log.d(TAG,"방송으로 받은 메세지:"+newMessage);
                if (newMessage.equals("success")) {
                    if (Config.USE_LOCAL_WEBVIEW) {

                        // 내장 webview를 사용하는 경우에는 ViewActivity를 호출
                        // 로그인 성공이면 ViewActivity를 호출한다.
                        Intent i = new Intent(context, ViewActivity.class);
                        // NEW_TASK lets the receiver's context start an activity; CLEAR_TOP reuses
                        // an existing ViewActivity and drops the activities above it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("GOURL_AFTER_LOGIN", GOURL_AFTER_LOGIN);
                        context.startActivity(i);

                    } else {

                        // 외부 브라우저를 사용하는 경우 자동로그인URL을 만들어서 이동
                        String loginUrl = "http://" + Config.SITE_DOMAIN + "/include/android_go.php?uid=" + aController.encrypt(userid) + "&upass=" + aController.encrypt(userpass)
                                + "&go=" + URLEncoder.encode(GOURL_AFTER_LOGIN, "UTF-8");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
                        startActivity(browserIntent);

                    }

                    // Both success paths close the progress dialog and finish, so back does not
                    // return to the form.
                    pdia.cancel();
                    finish();

                } else if (newMessage.equals("network fail")) {

                    // Failure paths keep the activity open and the receiver registered, so the
                    // user can retry.
                    pdia.cancel();

                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setTitle("로그인 실패");
                    alert.setMessage("서버에 접속할 수 없습니다.");
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.show();

                } else {

                    pdia.cancel();

                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setTitle("로그인 실패");
                    alert.setMessage("로그인에 실패했습니다. 정보를 확인 후 다시 시도 바랍니다.");
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.show();
                }



            }catch (Exception e){
            }
        }
    };

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background thread, and onPostExecute is then not called.
        if (mTask != null) {
            mTask.cancel(true);
        }
        // unregisterReceiver throws when the receiver was never registered, which happens if no
        // login was attempted, so the exception is swallowed.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
