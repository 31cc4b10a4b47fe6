/*
 * Lists this device's inbox messages. onCreate starts GetData, which POSTs the Android ID to
 * inbox.php behind a progress dialog. displaydata turns each element of the reply's data array
 * into a pesan_class through Gson and copies its message and time into two parallel arrays, which
 * AdapterInbox binds to the list.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class inbox extends AppCompatActivity {
    private String myURL = null;
    private String DEVICE_ID;
    private String[] msg;
    private String[] waktu;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        myURL = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        list = findViewById(R.id.list_inbox);
        // list is assigned before the task starts because displaydata binds the adapter to it.
        new GetData().execute(myURL, DEVICE_ID);
    }

    public void displaydata(String response) {
        try {
            Gson gson = new Gson();
            JSONArray dataArray = new JSONObject(response).getJSONArray("data");
            msg = new String[dataArray.length()];
            waktu = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                // Each element is serialized back to text and read by Gson, which fills fields by
                // matching key names; a missing key leaves the field null instead of throwing.
                pesan_class pesan = gson.fromJson(dataArray.getJSONObject(i).toString(), pesan_class.class);
                msg[i] = pesan.getMessage();
                waktu[i] = pesan.getWaktu();
            }
            // AdapterInbox takes the times first and the messages second, both in the order of the
            // data array.
            AdapterInbox adapter = new AdapterInbox(inbox.this, waktu, msg);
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
            // The request body carries only the device ID, not URL-encoded.
            String urlParameters = "uuid=" + urls[1];
            try {
                URL url = new URL(urls[0] + "inbox.php");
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
            pdia = new ProgressDialog(inbox.this);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            pdia.dismiss();
            // A failed request leaves content null; parsing then throws inside displaydata's try
            // and the list is left as it was.
            displaydata(content);
        }
    }
}
