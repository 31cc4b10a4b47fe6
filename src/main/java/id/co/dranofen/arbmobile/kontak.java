/*
 * Shows a contact screen. The phone, address and website fields are first filled from values held
 * in the application object, then replaced by values fetched from the server's kontak.php. A send
 * button posts the typed message to support.php. Both requests run on AsyncTask so the network
 * work stays off the UI thread, and both identify the device by its ANDROID_ID. The support
 * request also carries an Authorization header built with md5, and its JSON reply's "msg" is shown
 * as a toast; tapping the phone number starts a call to it.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class kontak extends AppCompatActivity {
    private String myURL;
    private Button cmdkirim;
    private EditText txtpesan;
    private String telp, alamat, website;
    private TextView txtalamat, txttelp, txtwebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontak);

        myURL = getResources().getString(R.string.BaseUrl);

        // The cast works only if the manifest's application class is GlobalVariable; otherwise
        // onCreate fails here with a ClassCastException.
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();

        txtpesan = findViewById(R.id.txt_isi_kontak);
        txttelp = findViewById(R.id.txt_telp_kontak);
        txtalamat = findViewById(R.id.txtalamat_kontak);
        txtwebsite = findViewById(R.id.txtalamat_website);

        txttelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dashes are stripped so the tel: URI holds only the remaining characters as
                // typed, e.g. "021-555" becomes "021555".
                String phone_no = txttelp.getText().toString().replaceAll("-", "");
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+phone_no));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Any failure to start the call, such as a missing call permission or no dialer,
                // is caught and only printed, so the tap then does nothing visible.
                try {
                    startActivity(callIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cmdkirim = findViewById(R.id.cmdkirim_kontak);
        cmdkirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Only the message text is URL-encoded, which also keeps the body ASCII for
                // writeBytes; the device id is appended as is.
                String paramtrx = "isipesan=" + Uri.encode(txtpesan.getText().toString()) + "&uuid=" + DEVICE_ID;
                // Arguments are positional: base URL, form body, then device id, which
                // doInBackground uses for the Authorization hash.
                new sendhttp().execute(myURL, paramtrx, DEVICE_ID);
            }
        });

        // Cached values show at once; GetData below overwrites them once the server answers.
        txtalamat.setText(globalVariable.getKontak_alamat());
        txtwebsite.setText(globalVariable.getKontak_website());
        txttelp.setText(globalVariable.getKontak_telp());
        new GetData().execute(myURL, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

    }

    /**
     * Posts the message body to support.php and shows the server's reply, with a progress dialog
     * open for the whole request.
     */
    private class sendhttp extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        /**
         * Stays null if the request throws, which onPostExecute reads as a connection error.
         */
        private String hasil;
        private String msg;

        @Override
        protected String doInBackground(String... params) {
            String urlParameters = params[1];
            // Authorization header is the MD5 of the app key followed by the device id
            String key = getResources().getString(R.string.appkey);
            String authorization = md5(key + params[2]);

            try {
                String urlpath = params[0] + "support.php";
                URL url = new URL(urlpath);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", authorization);
                httpConnection.setDoOutput(true);

                // DataOutputStream.writeBytes keeps only the low byte of each char, so the body
                // has to be ASCII already.
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                hasil = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(kontak.this);
            pdia.setMessage("Mohon tunggu...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            pdia.dismiss();
            // A null result means doInBackground failed before reading a reply; a reply without a
            // "msg" key instead throws below and shows no toast.
            if (s == null) { Toast.makeText(kontak.this, "Error connecting to Server", Toast.LENGTH_LONG).show(); return; }
            try {
                JSONObject retjson = new JSONObject(s);

                msg = retjson.getString("msg");

                Toast toast = Toast.makeText(kontak.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the contact details from kontak.php, posting only the device id, and hands the raw
     * reply to displaydata.
     */
    public class GetData extends AsyncTask<String, String, String> {
        private String content = null;
        /**
         * Set by doInBackground when the request throws; content then holds the error text to show
         * instead of JSON.
         */
        private boolean error = false;
        JSONObject responseObj = null;

        @Override
        protected String doInBackground(String... urls) {
            String baseurl = urls[0];
            String urlParameters = "uuid=" + urls[1];

            try {
                String urlpath = baseurl + "kontak.php";
                URL url = new URL(urlpath);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);

                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            return content;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            // Reads the content field rather than s; both hold the same string returned by
            // doInBackground.
            if (error) {
                Toast toast = Toast.makeText(kontak.this, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                //display data
                displaydata(content);
            }
        }
    }

    /**
     * All three keys are read before any view changes, so if one is missing the JSONException
     * leaves every field showing its cached value.
     */
    private void displaydata(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            alamat = responseObj.getString("alamat");
            website = responseObj.getString("website");
            telp = responseObj.getString("telp");

            txtwebsite.setText(website);
            txttelp.setText(telp);
            txtalamat.setText(alamat);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * digits, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            final byte[] messageDigest = digest.digest();
            final StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255, e.g. byte -1 becomes 255 and
                // "ff"; values under 16 such as 10 give "a", padded below to "0a".
                String h = Integer.toHexString(aMessageDigest & 0xFF);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
