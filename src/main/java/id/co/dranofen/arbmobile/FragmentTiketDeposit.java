/*
 * Shows this device's deposit ticket history and lets the user request a new ticket for an amount
 * after confirming with a PIN. On creation GetData posts the device id to the list endpoint, and
 * displaydata turns the reply's data array into four parallel arrays for the list adapter. The
 * request button opens a PIN dialog whose Yes starts Requesttiket, which posts device id, PIN and
 * amount and shows the server's message. It then starts GetData again so the list can show the new
 * ticket. The base URL and device id are read in onCreateView before any task runs.
 */
package id.co.dranofen.arbmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTiketDeposit extends Fragment {
    private String myURL = null;
    private String myURLtiket = null;
    private String DEVICE_ID,fjml,fpin;
    /**
     * Parallel arrays: index i of jmltiket, waktu, status and bank describe the same ticket, and
     * displaydata replaces all four together with server data.
     */
    private String[] jmltiket = {"1.000.213"};
    private String[] waktu = {"10-02-2016 01:06:20"};
    private String[] status = {"Valid"};
    private String[] bank = {"BCA"};
    private EditText txtjumltiket;
    private String[] pesan = {"Trx BO50.9992953997 SUKSES BERHASIL, HARGA:48.100 SN:123223017996 Sisa Saldo:32.888.362@25/05/2016 22:45:54"};
    private View Fview;
    ListView list;
    private Button btntiket;
    /**
     * Holds the last request task started; a new one is built for each confirmation because an
     * AsyncTask instance can run only once.
     */
    private Requesttiket Freqtiket=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Fview = inflater.inflate(R.layout.layout_tiketdeposit, container, false);
        myURL = getResources().getString(R.string.BaseUrl);
        // Both URL fields hold the same base; each task appends its own endpoint name.
        myURLtiket = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        txtjumltiket = Fview.findViewById(R.id.txt_jml_tiket);
        btntiket=Fview.findViewById(R.id.cmdtiketdeposit);
        btntiket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Konfirmasi").setIcon(R.drawable.ic_info_black_48dp);

                View mView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                builder.setView(mView);
                builder
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Amount and PIN are read when Yes is pressed and passed to the
                                // constructor, so each task keeps its own values.
                                fjml = txtjumltiket.getText().toString();
                                fpin=userInputDialogEditText.getText().toString();
                                DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                Freqtiket=new Requesttiket(fjml,fpin);
                                // params[0] is the base URL and params[1] the device id, as
                                // doInBackground reads them.
                                Freqtiket.execute(myURLtiket, DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();


            }
        });
        list = Fview.findViewById(R.id.listtiket_deposit);
        // Loads the ticket list as soon as the view is built, using the device id read above.
        new GetData().execute(myURL, DEVICE_ID);
        return Fview;
    }


    private class Requesttiket extends AsyncTask<String, Void, String> {
        private String Fjumlah, Fpin;
        private String hasil, msg;

        public Requesttiket(String fjumlah,String pin) {

            Fjumlah = fjumlah;
            Fpin=pin;
        }

        private ProgressDialog pdia;

        protected String doInBackground(String... params) {
            String urlx = params[0] + "tiketdeposit.php";
            // Each value is encoded on its own so characters such as & in the PIN or amount stay
            // inside their own field.
            String urlParameters = "uuid=" + encodeParam(params[1]) + "&pin="+encodeParam(Fpin)+"&jumlah=" + encodeParam(Fjumlah);
            try {
                URL url = new URL(urlx);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                final BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConnection.getInputStream()));

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");

                }
                br.close();
                hasil = sb.toString();


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null whenever the request fails; onPostExecute turns that into a toast.
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(getActivity());
            pdia.setMessage("Request Tiket deposit...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (getContext() == null) return; // screen left meanwhile: its dialogs went with it
            pdia.dismiss();
            // A failed request skips both the message dialog and the list refresh.
            if (result == null) {
                Toast.makeText(getContext(), "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("Logtiket",result);
            JSONObject responseObj = null;
            try {
                responseObj = new JSONObject(result);
                msg = responseObj.getString("msg");
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle("Info")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show();
            } catch (JSONException e) {
                // Invalid JSON or a missing msg key is only logged, and the list is still
                // refreshed below.
                e.printStackTrace();
            }
            // A fresh GetData is built because a task instance runs once; this refresh follows
            // every reply that came back from the server.
            new GetData().execute(myURL, DEVICE_ID);

        }
    }
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads waktu, jml, bank and status from element i of the reply's data array into index i of
     * the four arrays, then gives them to a new adapter; an empty data array gives empty arrays
     * and an empty list.
     */
    private void displaydata(String response) {
        try {
            JSONObject jsonObj=null;
            Gson gson = new Gson();
            jsonObj = new JSONObject(response);
            JSONArray dataArray =jsonObj.getJSONArray("data");
            Log.v("ResponsData:", response);
            // The arrays are reallocated to the reply's length, so rows from an earlier load do
            // not remain.
            jmltiket = new String[dataArray.length()];
            waktu = new String[dataArray.length()];
            bank = new String[dataArray.length()];
            status = new String[dataArray.length()];
            Log.v("Jml Data", String.valueOf(dataArray.length()));
            for (int i = 0; i < dataArray.length(); i++) {
                waktu[i]=dataArray.getJSONObject(i).getString("waktu");
                jmltiket[i]=dataArray.getJSONObject(i).getString("jml");
                bank[i]=dataArray.getJSONObject(i).getString("bank");
                status[i]=dataArray.getJSONObject(i).getString("status");
            }
            try {
                Adaptertiketdeposit adapter = new Adaptertiketdeposit
                        (getActivity(), jmltiket, waktu,status,bank);
                list.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            // A reply with no data array or a missing key is logged, and the list keeps its
            // previous adapter.
            e.printStackTrace();
        }
    }
    /**
     * Fetches the ticket list for one device id; error marks a failed connection so onPostExecute
     * shows content as a toast instead of parsing it.
     */
    public class GetData extends AsyncTask<String, String, String> {
        private String content = null;
        private String statuslogin = null;
        private boolean error = false;
        JSONObject responseObj = null;

        @Override
        protected String doInBackground(String... urls) {
            String urlx = urls[0] + "listtiketdeposit.php";
            // Only the device id is sent in the body.
            String urlParameters = "uuid=" + encodeParam(urls[1]);
            try {
                URL url = new URL(urlx);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                final BufferedReader br = new BufferedReader(
                 new InputStreamReader(httpConnection.getInputStream()));

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");

                }
                br.close();

                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                // On failure content holds this message instead of a body, and it is shown as a
                // toast.
                content = "Error connecting to Server";
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            if (error) {
                Toast
                        toast
                        = Toast
                        .makeText(getActivity(),
                                content,
                                Toast.LENGTH_LONG);
                // Places the toast at the top, offset 25 pixels right and 400 pixels down.
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displaydata(content);
            }
        }
    }
}
