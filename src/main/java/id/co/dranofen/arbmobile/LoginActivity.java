/*
 * Login screen that checks the entered phone number with the server. ProsesLogin POSTs the number
 * and the device's Android ID to login.php off the main thread. A reply with status "0" opens
 * ValidasiOTP, carrying the number plus the reply's center and nama fields; any other status shows
 * the reply's msg as a toast. An empty number is refused locally, and the register button opens
 * Register.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText txthp;
    private String DEVICE_ID;
    private String myURL = null;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        myURL = getResources().getString(R.string.BaseUrl);
        txthp = findViewById(R.id.txthp_login);
        Button cmdlogin = findViewById(R.id.cmdlogin);
        cmdlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hp = txthp.getText().toString();
                // Only the length is checked, so a field holding just spaces passes and is sent.
                if (hp.length() > 0) {
                    // A new task is needed for each click because an AsyncTask runs once. The
                    // phone number travels through the constructor; the URL and device ID go in as
                    // execute arguments.
                    new ProsesLogin(hp).execute(myURL, DEVICE_ID);
                } else {
                    toast = Toast.makeText(LoginActivity.this, "No HP belum diisi", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        Button cmdregister = findViewById(R.id.cmdregister);
        cmdregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent xintent = new Intent(LoginActivity.this, Register.class);
                startActivity(xintent);
            }
        });
    }

    public class ProsesLogin extends AsyncTask<String, String, String> {
        private String content = null;
        private ProgressDialog pdia;
        private final String hp;

        ProsesLogin(String xhp) {
            hp = xhp;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only hp is form-encoded; for example "0812 34" is sent as "0812+34". The device
                // ID is appended as is.
                String urlParameters = "uuid=" + params[1] + "&hp=" + URLEncoder.encode(hp, "UTF-8");
                URL url = new URL(params[0] + "login.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                // HttpURLConnection throws IOException here for HTTP error statuses. The catch
                // then leaves content null.
                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                String output;
                StringBuilder sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }
                br.close();
                content = sb.toString();
                Log.v("login", content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(LoginActivity.this);
            pdia.setMessage("Proses Login...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String response) {
            // The dialog is dismissed before parsing, so it closes even when the reply is null or
            // malformed. In that case new JSONObject throws, the catch logs it, and the user sees
            // no message.
            pdia.dismiss();
            try {
                JSONObject responseObj = new JSONObject(response);
                // On Android, getString coerces non-string values, so both "0" and a numeric 0 in
                // the reply count as success.
                if (responseObj.getString("status").equals("0")) {
                    Intent xintent = new Intent(LoginActivity.this, ValidasiOTP.class);
                    xintent.putExtra("EXTRA_HP", hp);
                    // If center or nama is missing, getString throws before startActivity, so the
                    // OTP screen does not open.
                    xintent.putExtra("EXTRA_CENTER", responseObj.getString("center"));
                    xintent.putExtra("EXTRA_NAMARS", responseObj.getString("nama"));
                    startActivity(xintent);
                } else {
                    toast = Toast.makeText(LoginActivity.this, responseObj.getString("msg"), Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
