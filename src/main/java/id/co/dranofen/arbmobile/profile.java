/*
 * Shows the account's statistics screen by posting the device's ANDROID_ID to statistik.php and
 * filling seven text views from the JSON reply. The request runs once from onCreate and again on
 * every swipe-to-refresh, each run opening a progress dialog until the reply arrives. The refresh
 * spinner is stopped in both outcomes: by onPostExecute on error, or by displaydata on success. A
 * connection failure is shown as a toast.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class profile extends AppCompatActivity {
    private String myURL = null;
    private String DEVICE_ID;
    private TextView txtidrs, txtnama, txtalamat, txtsaldo, txtkomisi;
    /**
     * Copies of the last parsed reply; the views are set from these right after parsing.
     */
    private String idrs, nama, alamat, saldo, komisi, omset, poin;
    private TextView txtomset, txtpoin;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        myURL = getResources().getString(R.string.BaseUrl);

        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        txtidrs = findViewById(R.id.txtprofile_id);
        txtnama = findViewById(R.id.txtprofile_nama);
        txtalamat = findViewById(R.id.txtprofile_alamat);
        txtomset = findViewById(R.id.txtprofile_omset);
        txtsaldo = findViewById(R.id.txtprofile_saldo);
        txtkomisi = findViewById(R.id.txtprofile_komisi);
        txtpoin = findViewById(R.id.txtprofile_poin);

        swipeContainer = findViewById(R.id.swip_refresh_profile);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a fresh task each time, since an AsyncTask instance can be executed only
                // once.
                new GetData().execute(myURL, DEVICE_ID);
            }
        });
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The first load happens without a swipe, so only the progress dialog shows, not the
        // refresh spinner.
        new GetData().execute(myURL, DEVICE_ID);
    }

    /**
     * Result is the raw reply text, or the error message when the request throws; the error flag
     * tells the two apart.
     */
    public class GetData extends AsyncTask<String, String, String> {
        private ProgressDialog pdia;
        private String content = null;
        private String statuslogin = null;
        /**
         * Set only in the catch block, so any reply that arrives, even a non-JSON one, goes to
         * displaydata.
         */
        private boolean error = false;
        JSONObject responseObj = null;

        @Override
        protected String doInBackground(String... urls) {
            String baseurl = urls[0];
            String urlParameters = "uuid=" + urls[1];

            try {
                String urlpath = baseurl + "statistik.php";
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
            pdia = new ProgressDialog(profile.this);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed first so that it closes on both the error and the success
            // path.
            pdia.dismiss();
            if (error) {
                swipeContainer.setRefreshing(false);
                Toast toast = Toast.makeText(profile.this, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displaydata(content);
            }
        }
    }


    private void displaydata(String response) {
        // Stops the spinner before parsing, so it ends even when the reply is not valid JSON.
        swipeContainer.setRefreshing(false);
        try {
            Log.v("ResponsData:", response);
            // Every key is read before any view is set, so one missing key makes the JSONException
            // skip all updates and leave the old values on screen.
            JSONObject responseObj = new JSONObject(response);
            idrs = responseObj.getString("idrs");
            nama = responseObj.getString("nama");
            alamat = responseObj.getString("alamat");
            saldo = responseObj.getString("saldo");
            komisi = responseObj.getString("komisi");
            poin = responseObj.getString("poin");
            omset = responseObj.getString("omset");

            txtidrs.setText(idrs);
            txtnama.setText(nama);
            txtalamat.setText(alamat);
            txtsaldo.setText(saldo);
            txtomset.setText(omset);
            txtkomisi.setText(komisi);
            txtpoin.setText(poin);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
