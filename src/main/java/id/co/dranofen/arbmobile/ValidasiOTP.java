/*
 * Activity that registers the device by SMS and then waits for a reply to confirm the login. A
 * button sends a signed registration text to the center number. The reply arrives as an in-app
 * broadcast, which is accepted when its third '#' field equals the expected uppercase hash of the
 * device id. ProsesValidasiOTP is a second path: it POSTs the phone number and OTP to otp.php and
 * treats status "0" as success. Both paths write "islogin"="true" to the "mylogin" preferences and
 * start MainActivity. DEVICE_ID is set in onCreate before the receiver is registered, and the
 * receiver is unregistered in onDestroy.
 */
package id.co.dranofen.arbmobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ValidasiOTP extends AppCompatActivity {
/**
 * All three come from intent extras in onCreate: fhp goes into the SMS signature, fnomorcenter is
 * the SMS destination, and namars is stored in GlobalVariable after a matching reply.
 */
private String fhp,fnomorcenter,namars;
    // Shared Preferences Name
    public static final String MyPREFERENCES = "mylogin" ;
    private String myURL = null;
    private String DEVICE_ID;
    /**
     * Set back to null in onPostExecute and onCancelled when the task ends.
     */
    private ProsesValidasiOTP mAuthTask = null;
    GlobalVariable mApp;


    // Receives the OTP SMS and checks its signature against this device
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The message must hold at least three '#'-separated fields; for "x#y#SIG", data is
          // ["x","y","SIG"], data[1] is only logged and data[2] is the signature.
          String msg = intent.getStringExtra("MSG");
            Log.v("CEk_receiveSMS",msg);
            String[] data = msg.split("#");
            Log.v("CEk_receiveSMS",data[1]);
            Log.v("SIGN", data[2] + "=" + md5(DEVICE_ID + "irstop").toUpperCase());
            // md5 returns lowercase hex, so it is uppercased here; the equals check is
            // case-sensitive, so the sender must use uppercase hex too.
            if (data[2].equals(md5(DEVICE_ID + "irstop").toUpperCase())){
                Toast toast = Toast.makeText(ValidasiOTP.this,"Login Sukses",Toast.LENGTH_SHORT);
                toast.show();
                SharedPreferences sharedpreferences;
                sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("islogin", "true");
                // commit writes synchronously, so the flag is on disk before MainActivity starts.
                editor.commit();
                // namars is null when the EXTRA_NAMARS extra was absent, and then the reseller
                // name is left untouched.
                if (namars != null) {
                    GlobalVariable mApp = ((GlobalVariable)getApplicationContext());
                    mApp.setNamareseller(namars);
                }
                Intent xintent = new Intent(ValidasiOTP.this,
                        MainActivity.class);
                startActivity(xintent);
            }
            else {
                Toast toast = Toast.makeText(ValidasiOTP.this,"Login GAGAL",Toast.LENGTH_SHORT);
                toast.show();
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validasi_otp);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // ANDROID_ID serves as the device identity in the outgoing SMS, the reply signature check
        // and the uuid form field.
        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        myURL = getResources().getString(R.string.BaseUrl);
        ProgressBar spinner = findViewById(R.id.progressBar);
        spinner.animate();

        fhp = getIntent().getStringExtra("EXTRA_HP");
        fnomorcenter = getIntent().getStringExtra("EXTRA_CENTER");
        namars = getIntent().getStringExtra("EXTRA_NAMARS");



        // Only broadcasts with action "SMS_OTP" sent through LocalBroadcastManager inside this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("SMS_OTP"));


        Button button = findViewById(R.id.validasiOTP);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // For DEVICE_ID "d1" and fhp "0812", the hash input is "d1" + the fixed text +
                    // "0812", and the SMS reads "RegApp.d1.<32 lowercase hex>".
                    String sign = md5(DEVICE_ID + "candysa" + fhp);
                    String sms = "RegApp." + DEVICE_ID + "." + sign;

                    SmsManager smsManager = SmsManager.getDefault();
                    // No sent or delivery intents are passed, so only exceptions thrown
                    // synchronously (for example an empty destination) reach the catch below.
                    smsManager.sendTextMessage(fnomorcenter, null, sms, null, null);
                    // Hides the activation prompt and shows the in-progress view while the reply
                    // SMS is awaited.
                    LinearLayout layoutm = findViewById(R.id.layoutaktifkanhp);
                    layoutm.setVisibility(View.INVISIBLE);
                    LinearLayout layoutx = findViewById(R.id.layout_proses_aktivasi);
                    layoutx.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "SMS faild, please try again later!",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Hex-encodes the MD5 of the string's default-charset bytes. Each byte is masked to 0..255 and
     * padded to two characters, so 0x0A becomes "a", then " a", then "0a". The result has 32
     * lowercase characters, or is "" if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String s = String.format("%2s", Integer.toHexString(bytes[i] & 0xff));
                sb.append(s.replace(' ', '0'));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }



    /**
     * Takes params[0] as the base URL and params[1] as the uuid; the phone number and OTP come
     * from the constructor.
     */
    public class ProsesValidasiOTP extends AsyncTask<String,String,Boolean> {
        private final String hp;
        private final String otp;
        private String statuslogin = null;
        private String content;
        private Boolean bolStatus;
        JSONObject responseObj = null;
        Toast toast;
        ProsesValidasiOTP(String xhp, String xotp) {
            hp = xhp;
            otp = xotp;
        }
        @Override
        protected Boolean doInBackground(String... params) {

            String urlParameters = "uuid="+params[1]+"&hp="+hp+"&otp="+otp;
            DataOutputStream dStream;

            try {
                URL url = new URL(params[0]+"otp.php");

                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");

                httpConnection.setDoOutput(true);

                dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line+"\n");
                }
                br.close();
                content = sb.toString();

                Log.v("otp", content);
                // Starting from false means every status except "0" yields false. If an exception
                // happens before this line, the method returns null, unboxing it in onPostExecute
                // throws, and that catch shows the connection dialog.
                bolStatus = false;
                responseObj = new JSONObject(content);

                statuslogin = responseObj.getString("status");
                // Status "1" and any unlisted value leave bolStatus false.
                switch (statuslogin){
                    case "0":
                        bolStatus = true;
                        break;
                    case "1":
                        bolStatus = false;
                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
            } return bolStatus;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new task can be assigned whatever the outcome.
            mAuthTask = null;

            try {

                // A false result shows the wrong-OTP toast; a null result throws here and falls
                // into the catch below.
                if (success) {
                    toast = Toast.makeText(ValidasiOTP.this,"Login Sukses",Toast.LENGTH_SHORT);
                    toast.show();
                    SharedPreferences sharedpreferences;
                    sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("islogin", "true");
                    editor.commit();
                    Intent xintent = new Intent(ValidasiOTP.this,
                            MainActivity.class);
                    startActivity(xintent);
                } else {
                    toast = Toast.makeText(ValidasiOTP.this,"OTP yang anda masukkan salah",Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (Exception e) {
                final AlertDialog.Builder oBox = new AlertDialog.Builder(ValidasiOTP.this)
                        .setTitle("Koneksi Error")
                        .setMessage("Periksa kembali koneksi internet anda. pastikan mobile data aktif atau gunakan Wifi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                oBox.show();
            }
        }


        @Override
        protected void onCancelled() {
            mAuthTask = null;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver); // stop listening for the OTP SMS
    }
}
