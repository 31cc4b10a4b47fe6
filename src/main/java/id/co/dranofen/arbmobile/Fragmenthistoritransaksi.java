/*
 * Shows this device's transaction history in a swipe-to-refresh list. On creation and on each pull
 * it starts a GetData task. The task POSTs the Android ID and a date to historitransaksi.php off
 * the main thread and shows a progress dialog while it runs. It then hands the reply to
 * displaydata, which stops the refresh spinner, parses the data array into five parallel String
 * arrays and binds them to the list through Adapterhistoritransaksi. FGetdata starts the same task
 * with a caller-chosen context and date, and it needs no view setup, because displaydata finds the
 * list through that context and skips a null swipeContainer.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragmenthistoritransaksi extends Fragment{

    private View Fview;
    private String myURL=null;
    private String DEVICE_ID;
    /**
     * Parallel arrays that displaydata rebuilds on every load: index i of each array holds one
     * field of the i-th record, so all five share one length.
     */
    private String[] waktu;
    private String[] kodetujuan;
    private String[] sn;
    private String[] harga;
    private String[] status;
    ListView list;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Fview = inflater.inflate(R.layout.layout_histori_transaksi, container, false);
        // The base URL is joined directly to "historitransaksi.php", so the resource string must
        // already end with the path separator.
        myURL = getResources().getString(R.string.BaseUrl);
        // Sent to the server as the uuid parameter, so it identifies this device's account in
        // every history request.
        DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        list=Fview.findViewById(R.id.listhistoritransaksi);
        swipeContainer = Fview.findViewById(R.id.swip_refresh_transaksi);
        // A pull always reloads with an empty tgl, the same request as the first load, whatever
        // date FGetdata last used.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetData get = new GetData(getContext(),myURL,DEVICE_ID);
                get.execute(myURL,DEVICE_ID,"");
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // getContext() supplies the progress dialog's window and is later cast to Activity in
        // displaydata.
        GetData get = new GetData(getContext(),myURL,DEVICE_ID);
        get.execute(myURL,DEVICE_ID,"");
        return Fview;
    }

    /**
     * Lets the hosting screen reload for a chosen date. contxtx must be an Activity whose layout
     * contains listhistoritransaksi, because displaydata casts it and looks the list up there.
     */
    public void FGetdata(Context contxtx,String s,String deviceID,String tgl){
        GetData get = new GetData(contxtx,s,deviceID);
        get.execute(s,deviceID,tgl);
    }

    public void displaydata(Context fcontxt,String response) {

        // swipeContainer is null until onCreateView has run. Stopping the spinner before parsing
        // means it also stops when the reply is missing or malformed.
        if(swipeContainer!=null) {
            swipeContainer.setRefreshing(false);
        }
        try {
            // Expects {"data":[{"waktu","kodetujuan","sn","harga","status"},...]}. A missing key
            // or a null response throws before setAdapter, so the list keeps its previous adapter.
            JSONArray dataArray = new JSONObject(response).getJSONArray("data");
            waktu = new String[dataArray.length()];
            kodetujuan = new String[dataArray.length()];
            sn = new String[dataArray.length()];
            harga = new String[dataArray.length()];
            status = new String[dataArray.length()];
            Log.v("Jml Data",String.valueOf(dataArray.length()));
            for (int i=0;i<dataArray.length();i++) {
                waktu[i]      = dataArray.getJSONObject(i).getString("waktu");
                kodetujuan[i] = dataArray.getJSONObject(i).getString("kodetujuan");
                sn[i]         = dataArray.getJSONObject(i).getString("sn");
                harga[i]      = dataArray.getJSONObject(i).getString("harga");
                status[i]     = dataArray.getJSONObject(i).getString("status");
            }
            try {
                // A non-Activity context throws ClassCastException, which the inner catch logs.
                // The list is looked up through the activity rather than Fview, so this works for
                // whichever activity passed its context.
                Activity activity = (Activity) fcontxt;
                list = activity.findViewById(R.id.listhistoritransaksi);
                Adapterhistoritransaksi adapter = new Adapterhistoritransaksi(activity,waktu,kodetujuan,sn,harga,status);
                list.setAdapter(adapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so every load creates a new GetData.
     */
    public class GetData extends AsyncTask<String, String, String>{

        private Context contx;
        private String content = null;
        private String xurl;
        private String uuid;
        private boolean error = false;
        private ProgressDialog pdia;
        public GetData(Context contx,String xurl,String uuid){
            this.contx=contx;
            this.xurl =xurl;
            this.uuid =uuid;
        }
        /**
         * urls[0] is the base URL, urls[1] the device ID and urls[2] the date. None of them is
         * URL-encoded. The method returns null when any step throws, because content keeps its
         * initial value.
         */
        protected String doInBackground(String... urls)  {
            String urlParameters = "uuid="+urls[1]+"&tgl="+urls[2];
            Log.v("Paramter",urlParameters);
            try {
                URL url = new URL(urls[0]+"historitransaksi.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // writeBytes keeps only the low eight bits of each char, so the parameters must be
                // plain ASCII to arrive intact.
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line breaks and this line puts "\n" back. The JSON parser
                    // ignores the extra whitespace.
                    sb.append(line+"\n");
                }
                br.close();
                content = sb.toString();
            }catch (Exception e){
                e.printStackTrace();
            }
            return content;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts. The dialog needs contx to be an
            // Activity context to show.
            pdia = new ProgressDialog(contx);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        protected void onPostExecute(String s) {
            pdia.dismiss();
            if (!error){
                // Reads the field content, which holds the same value as the returned s.
                displaydata(contx,content);
            }
        }

    }
}
