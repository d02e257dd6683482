/*
 * Logs in to the server and reports the outcome by broadcast. android_login encrypts each
 * credential (space padding, AES-CBC, hex) into the query string of a GET, and get reads the body
 * through readStream, turning any exception into an empty string. Empty replies are retried with a
 * doubling sleep, "success" saves the arguments through DBAdapter, and any other reply counts as a
 * refusal; each ending is broadcast to LoadingActivity's receiver.
 */
package kr.co.calvetro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * LoadingActivity casts getApplicationContext() to this class, so it has to be the app's declared
 * application class.
 */
public class Controller extends Application {

    private static final String TAG = Config.SITE_CODE + "|Controller";

    private final int MAX_ATTEMPTS = 5;
    private final int BACKOFF_MILLI_SECONDS = 2000;
    private final Random random = new Random();

    private Cipher cipher;
    private SecretKeySpec keyspec;
    private IvParameterSpec ivspec;


    /**
     * Blocks on network reads and sleeps, so it has to run off the main thread; LoadingActivity
     * calls it from doInBackground. If encrypt throws, for example on a null argument, the
     * remaining encrypted values stay "".
     */
    void android_login(Context _context, String uid, String upass, String usertoken) {
        String n_uid = "";
        String n_upass = "";
        String n_usertoken = "";
        try {
            n_uid = encrypt(uid);
            n_upass = encrypt(upass);
            n_usertoken = encrypt(usertoken);
        } catch (Exception e) {
        }

        String login_url = "http://" + Config.SITE_DOMAIN + "/include/android_login.php?uid=" + n_uid + "&upass=" + n_upass + "&token=" + n_usertoken;

        // Logs only the text before '?', which this URL always contains, so the encrypted
        // parameters stay out of the log.
        Log.d(TAG, "login_url:" + login_url.substring(0, login_url.indexOf('?')));

        // Adds 0–999 ms of jitter: from a start of 2500 the waits are 2500, 5000, 10000, 20000 and
        // 40000 ms, about 77.5 s before "network fail".
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        String returnValue = "";

        // As the server might be down, we will retry it a couple times.
        int i;
        for (i = 1; i <= MAX_ATTEMPTS; i++) {
            returnValue = get(login_url);
            Log.d(TAG, "returnValue:" + returnValue);

            // "" means get failed or the body was empty, and only this case is retried; any other
            // reply ends the loop at once.
            if (returnValue.equals("")) {
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // interrupted - exit without further retries
                    Thread.currentThread().interrupt();
                    // Returns without broadcasting, so the receiver gets no result.
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            } else if (returnValue.equals("success")) {
                //로그인 성공
                DBAdapter.SetSetting("USERID", uid);
                // With USERID above, this saves the arguments as passed, not their encrypted
                // forms; LoadingActivity reads these three keys on the next start.
                DBAdapter.SetSetting("USERPASS", upass);
                DBAdapter.SetSetting("USERTOKEN", usertoken);
                send_Login_RESULT_Message(_context, "success");
                break;
            } else {
                //로그인 실패
                send_Login_RESULT_Message(_context, "fail");
                break;
            }
        }

        // i goes past MAX_ATTEMPTS only if no break happened, that is, all five replies were
        // empty.
        if (i > MAX_ATTEMPTS) {
            send_Login_RESULT_Message(_context, "network fail");
        }
    }

    /**
     * The action and extra key match LoadingActivity's receiver filter; msg is "success", "fail"
     * or "network fail".
     */
    void send_Login_RESULT_Message(Context _context, String msg) {
        Intent intent = new Intent(Config.LOGIN_RESULT_MESSAGE_ACTION);
        intent.putExtra(Config.LOGIN_MESSAGE, msg);
        _context.sendBroadcast(intent);
    }

    private String get(String endpoint) {
        URL url;

        String returnValue = "";

        HttpURLConnection uc = null;
        try {
            // After the URL parses, the default cookie handler for the whole process is replaced
            // by a new CookieManager, so each request starts with no cookies.
            url = new URL(endpoint);
            ////////////////////////////////////////////////////////////////////////////////////////
            CookieHandler.setDefault(new CookieManager());
            uc = (HttpURLConnection) url.openConnection();
            // A status of 400 or higher makes getInputStream throw an IOException, which becomes
            // "" and therefore a retry.
            InputStream in = uc.getInputStream();
            returnValue = readStream(in);
            ////////////////////////////////////////////////////////////////////////////////////////
        } catch (MalformedURLException e) {
            returnValue = "";
        } catch (SocketTimeoutException e) {
            returnValue = "";
        } catch (IOException e) {
            returnValue = "";
        } finally {
            if (uc != null) {
                uc.disconnect();
            }
        }

        return returnValue;
    }

    private String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        String line = null;
        // Read String line by line
        try {
            br = new BufferedReader(new InputStreamReader(is));
            // Lines are joined with no separator, so "success" followed by a line break still
            // equals "success".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns lowercase hex of the ciphertext: a 5-byte input pads to 16 bytes and gives 32
     * characters. If setup or doFinal throws, encrypted stays null and the result is null.
     */
    public String encrypt(String source) {
        ivspec = new IvParameterSpec(Config.NEA_AES_IV.getBytes());
        keyspec = new SecretKeySpec(Config.NEA_AES_KEY.getBytes(), "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e1) {

        }

        byte[] encrypted = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            encrypted = cipher.doFinal(padString(source).getBytes());
        } catch (Exception e) {

        }

        return bytesToHex(encrypted);
    }

    /**
     * Reverses encrypt but keeps the spaces that padString added.
     */
    public String decrypt(String encoded) {

        ivspec = new IvParameterSpec(Config.NEA_AES_IV.getBytes());
        keyspec = new SecretKeySpec(Config.NEA_AES_KEY.getBytes(), "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        }

        byte[] decrypted = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            decrypted = cipher.doFinal(hexToBytes(encoded));
        } catch (Exception e) {
        }

        return new String(decrypted);
    }

    /**
     * Adds 16 minus (byte length mod 16) spaces, so between 1 and 16. A 5-byte input gains 11 and
     * becomes 16 bytes, and a 16-byte input gains 16 and becomes 32, which is the block multiple
     * that NoPadding needs.
     */
    private static String padString(String source) {
        // pad the source string with white space
        char paddingChar = ' ';
        int size = 16;
        int x = source.getBytes().length % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source = source + paddingChar;
        }

        return source;
    }

    /**
     * Parses two hex digits per byte, so "0aff" gives {10, -1}. An odd last digit is dropped, a
     * non-hex pair throws NumberFormatException, and null or one character gives null.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(
                        str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            String str = "";
            for (int i = 0; i < len; i++) {
                // Masking with 0xFF keeps negative bytes positive, and values under 16 get a
                // leading 0: {10, -1} gives "0aff".
                if ((data[i] & 0xFF) < 16)
                    str = str + "0"
                            + Integer.toHexString(data[i] & 0xFF);
                else
                    str = str + Integer.toHexString(data[i] & 0xFF);
            }
            return str;
        }
    }
}
