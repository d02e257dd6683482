/*
 * Logs each refreshed Firebase instance ID token when onTokenRefresh is called; the token is
 * neither stored nor sent anywhere.
 */
package kr.co.calvetro;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "BRIGHTDESK|IDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "token = " + refreshedToken);
    }

}
