/*
 * Start-up screen that asks the server whether this device is registered and routes the user
 * accordingly. onCreate waits half a second on a helper thread, then runs CekDevice, which posts
 * the Android ID to cekdevice.php. Back on the UI thread, it combines the reply status with the
 * local islogin flag from the mylogin preferences. A known, flagged device goes to MainActivity
 * with its name and balance. A known, unflagged device is logged out through the logout task and,
 * if that succeeds, sent to LoginActivity. An unknown device goes straight to LoginActivity.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    private String myURL = null;
    private String DEVICE_ID;
    /**
     * This is the same preference file as in Register, which sets the islogin flag that islogin
     * reads.
     */
    public static final String MyPREFERENCES = "mylogin" ;
    @Override
    protected void onPause() {

        super.onPause();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // An intent carrying the mati extra only closes the app: the activity finishes and the
        // process exits before any request is made.
        String mati = getIntent().getStringExtra("mati");
        if(mati != null){
            finish();
            System.exit( 0 );
        }
        myURL = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The half-second sleep delays the check. If the thread is interrupted, the wait is cut
        // short, but the finally block still starts CekDevice.
        Thread timerthread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finally {
                    new CekDevice().execute(myURL,DEVICE_ID);
                }
            }
        };
        timerthread.start();

    }
    /**
     * Only the exact stored string "true" counts as logged in; a missing key defaults to "false".
     */
    public boolean islogin(){
        Boolean status = false;
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String isloginx = sharedpreferences.getString("islogin","false");
        Log.v("status============",isloginx);
        if (isloginx.equals("true")) {
            status = true;
            Log.v("status true",isloginx);
        }else{
            status = false;
            Log.v("status false",isloginx);
        }
        return status;
    }

    /**
     * doInBackground returns the raw body, or null on failure. All parsing and navigation happen
     * in onPostExecute on the UI thread.
     */
    public class CekDevice extends AsyncTask<String, String, String> {
        private String content = null;
        private String statuslogin = null;
        private boolean iserror = false;
        JSONObject responseObj = null;

        @Override
        protected String doInBackground(String... urls) {
            // urls[0] is the base URL and urls[1] the device ID.
            String urlParameters = "uuid="+urls[1];
            try {
                iserror = false;
                URL url = new URL(urls[0]+"cekdevice.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader( (httpConnection.getInputStream())));
                String output;
                StringBuilder sb= new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }
                br.close();

                content = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
                iserror = true;
            }
            // content stays null when the request throws, so onPostExecute fails on parsing and
            // shows an error dialog.
            return content;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String response)
        {
            try {
                responseObj = new JSONObject(response);
                statuslogin = responseObj.getString("status");

                // Status "1" means the server knows this device. The local flag then decides
                // between resuming the session and forcing a logout.
                switch (statuslogin){
                    case "1":
                        Boolean ixlogin = islogin();
                        if(ixlogin){
                            String nama = responseObj.getString("msg");
                            String saldo = responseObj.getString("saldo");
                            GlobalVariable mApp = ((GlobalVariable) getApplicationContext());
                            // The balance is stored in the application object with a prefix for
                            // other screens to show; for example, saldo 5000 becomes Saldo:5000.
                            mApp.setFsaldo("Saldo:"+saldo);
                            Toast toast = Toast.makeText(SplashScreen.this, "Selamat Datang "+nama, Toast.LENGTH_LONG);
                            toast.show();
                            Intent xintent = new Intent(SplashScreen.this, MainActivity.class);
                            xintent.putExtra("EXTRA_NAMARS",nama);
                            startActivity(xintent);
                        }else{
                            Toast toast = Toast.makeText(SplashScreen.this, "Silahkan Login Ulang", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 25, 400);
                            toast.show();
                            // Ends the server-side session before a fresh login, and the logout
                            // task decides whether to open the login screen.
                            new logout().execute(myURL,DEVICE_ID);
                        }
                        break;
                    // Status "0" sends an unregistered device to the login screen. Any other
                    // status leaves the splash screen showing with no message.
                    case "0":
                        Intent fintent = new Intent(SplashScreen.this, LoginActivity.class);
                        startActivity(fintent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();


                // A reply that is not JSON, or lacks status, msg or saldo where they are read,
                // shows the parser message and the raw reply. Closing the dialog finishes the
                // screen.
                new AlertDialog.Builder(SplashScreen.this)
                        .setTitle("Koneksi Error")
                        .setMessage("Err:"+e.getMessage()+"\n"+response)
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setPositiveButton("Tutup", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SplashScreen.this.finish();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();


                // Any other failure shows a fixed connectivity message instead of the reply, and
                // closing the dialog finishes the screen.
                new AlertDialog.Builder(SplashScreen.this)
                        .setTitle("Koneksi Error")
                        .setMessage("Periksa kembali koneksi internet anda. pastikan mobile data aktif atau gunakan Wifi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setPositiveButton("Tutup", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SplashScreen.this.finish();
                            }
                        })
                        .show();

            }
        }
    }

    /**
     * Follows the same pattern as DaftarMember: null means the request failed, false means a
     * status other than "0", and true means the logout completed.
     */
    public class logout extends AsyncTask<String, String, Boolean> {
        private String statuslogin = null;
        private String content;
        private Boolean bolStatus;
        private ProgressDialog pdia;
        JSONObject responseObj = null;
        Toast toast;
        @Override
        protected Boolean doInBackground(String... params) {
            String urlParameters = "uuid="+params[1];
            try{
                URL url = new URL(params[0]+"logout.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader( (httpConnection.getInputStream())));
                String output;
                StringBuilder sb= new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }
                br.close();
                content = sb.toString();
                Log.v("otp",content);
                // From here a bad or unparseable reply yields false rather than null, so it ends
                // without any toast.
                bolStatus = false;
                responseObj = new JSONObject(content);
                statuslogin = responseObj.getString("status");
                switch (statuslogin){
                    case "1":
                        bolStatus = false;
                        break;
                    case "0":
                        bolStatus = true;
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();

            }
            return bolStatus;

        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pdia = new ProgressDialog(SplashScreen.this);
            pdia.setMessage("Logout....");
            pdia.show();
        }
        protected void onPostExecute(Boolean success){
            pdia.dismiss();
            if (success == null) { Toast.makeText(SplashScreen.this, "Error connecting to Server", Toast.LENGTH_LONG).show(); return; }
            // Only success changes anything. The flag is reset to "false" so the next start does
            // not resume the session, and the login screen opens. On false, nothing is shown and
            // the splash screen stays.
            if (Boolean.TRUE.equals(success)) {
                SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("islogin", "false");
                editor.commit();
                Intent xintent = new Intent(SplashScreen.this, LoginActivity.class);
                startActivity(xintent);
            }
        }
    }
}
