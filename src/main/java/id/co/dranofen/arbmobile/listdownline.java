/*
 * Lists the downlines of this device's account, with live search. onCreate wires a TextWatcher to
 * the search field and starts GetData, which POSTs the Android ID to downline.php. displaydata
 * rebuilds the downlines list from the reply's data array and installs a fresh AdapterDownline,
 * whose filter the watcher drives on every text change. Text typed before the first load filters
 * nothing, because the adapter is still null.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listdownline extends AppCompatActivity {
    private String myURL = null;
    private String DEVICE_ID;
    /**
     * The same ArrayList instance is reused across loads: it is cleared and refilled, then handed
     * to each new adapter.
     */
    private ArrayList<Downline> downlines = new ArrayList<Downline>();
    private AdapterDownline adapter;
    private EditText txtcari;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdownline);
        myURL = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        list = findViewById(R.id.list_downline);
        txtcari = findViewById(R.id.txtcari_downline);
        txtcari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Filter.filter runs in the background and posts its result later, so the list
                    // updates after this returns.
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        new GetData().execute(myURL, DEVICE_ID);
    }

    public void displaydata(String response) {
        try {
            JSONArray dataArray = new JSONObject(response).getJSONArray("data");
            // Cleared first so that a reload replaces entries instead of adding duplicates.
            downlines.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject datax = dataArray.getJSONObject(i);
                // Downline takes nama, id and saldo in that order; a missing key throws
                // JSONException and stops the rebuild.
                downlines.add(new Downline(datax.getString("nama"), datax.getString("id"), datax.getString("saldo")));
            }
            // A new adapter starts unfiltered, so text already in txtcari has no effect until the
            // next edit.
            adapter = new AdapterDownline(listdownline.this, downlines);
            list.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class GetData extends AsyncTask<String, String, String> {
        private String content = null;
        private ProgressDialog pdia;

        @Override
        protected String doInBackground(String... urls) {
            String urlParameters = "uuid=" + urls[1];
            try {
                // Same body shape as the other list screens: only uuid, unencoded.
                URL url = new URL(urls[0] + "downline.php");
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
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(listdownline.this);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            pdia.dismiss();
            // A null content from a failed request makes parsing throw and get caught, so the list
            // stays unchanged.
            displaydata(content);
        }
    }
}
