/*
 * Loads a product list from the server, lets the user enter a customer id (typed or picked from
 * contacts), and sends check and pay requests for the chosen product. On start, GrabURL fetches
 * the list for the operator id held by GlobalVariable, and displayproduk fills produks and the
 * spinner in the same order, so a spinner position indexes produks directly. Each of the two
 * action buttons asks for a PIN in a dialog, builds a form-encoded body and hands it to
 * KirimTransaksi, which posts it and picks the panel to show from the jenis value set before the
 * call. The last server message is kept in msg for sharing, and tutup returns the screen to its
 * first panel.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class bayarfinance extends AppCompatActivity {
    private Button btncektagihan;
    private Button btnbayar;
    private Button btnshare;
    private Button btntutup;
    private EditText txtidpel;
    /**
     * Filled from Settings.Secure.ANDROID_ID in onCreate; it is sent as the uuid parameter and is
     * also hashed into the Authorization header.
     */
    private String DEVICE_ID;
    private static final int RESULT_PICK_CONTACT = 1001;
    private String myURL = "",msg;
    private TextView txthasil,txthasilbayar;
    /**
     * Set by the click handlers just before a request starts; jenis is read again in
     * KirimTransaksi.onPostExecute to decide which panel to show, so it must be assigned before
     * the task is executed.
     */
    private String PIN,jenis,KodeProduk,Notujuan,idtrx,paramtrx = null;
    private String idoperator = null;
    /**
     * Holds one Produk per spinner entry in the same order, so the spinner's selected position is
     * used as an index into this list.
     */
    private ArrayList<Produk> produks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayarfinance);
        produks = new ArrayList<>();
        // File names are appended straight onto this base string for both the product list and
        // ppob.php, so it has to carry its own trailing separator.
        myURL = getResources().getString(R.string.BaseUrl);
        GlobalVariable globalVariable = ((GlobalVariable)getApplicationContext());
        idoperator = globalVariable.getIdoperatorPPOBFinance();
        // The operator id is appended unencoded to the query string; the response is parsed later
        // by displayproduk on the main thread.
        FgrabURL(myURL + "dtproduk.php?idoperator="+idoperator);

        DEVICE_ID = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        txtidpel = findViewById(R.id.txt_idpel_finance);
        txthasil = findViewById(R.id.txthasilcek_finance);
        txthasilbayar = findViewById(R.id.txthasilbayar_finance);
        btncektagihan = findViewById(R.id.btncektagihan_finance);
        btnshare = findViewById(R.id.btnshare_finance);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareIt(msg);
            }
        });

        btntutup = findViewById(R.id.btntutup_finance);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutup();
            }
        });
        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no products loaded the spinner has no adapter and no valid selection, so
                // the handler stops here before produks.get would be called with a bad index.
                if (produks.isEmpty()) {
                    Toast.makeText(bayarfinance.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // Value "5" makes a successful response hide the inquiry panel and show the
                // payment panel with the returned message.
                jenis = "5";
                Spinner spproduk = findViewById(R.id.spinner_finance);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                // A new random id from ambilidtrx is drawn on every click, e.g. 100 up to 100000.
                idtrx= String.valueOf(ambilidtrx());

                // The inflated dialog layout supplies the PIN field that is read when the user
                // confirms.
                View mView = LayoutInflater.from(bayarfinance.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                new AlertDialog.Builder(bayarfinance.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();
                                // Notujuan and PIN go through Uri.encode so characters such as &
                                // or spaces cannot split the form body, e.g. a PIN of "12&3" is
                                // sent as "12%263".
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk="+ KodeProduk + "&tujuan="+Uri.encode(Notujuan)+"&idtrx=&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                // the PIN is masked before logging
                                Log.v("Kirim",paramtrx.replace("&pin="+Uri.encode(PIN),"&pin=****"));
                                // KirimTransaksi reads its arguments by position: base URL at
                                // index 0, request body at 1 and device id at 2.
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No",null)
                        .show();
            }
        });
        btnbayar = findViewById(R.id.btnpay_finance);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (produks.isEmpty()) {
                    Toast.makeText(bayarfinance.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // Value "6" makes a successful response hide both the inquiry and payment panels
                // and show the result panel instead.
                jenis = "6";
                Spinner spproduk = findViewById(R.id.spinner_finance);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                idtrx= String.valueOf(ambilidtrx());

                View mView = LayoutInflater.from(bayarfinance.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                new AlertDialog.Builder(bayarfinance.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk="+ KodeProduk + "&tujuan="+Uri.encode(Notujuan)+"&idtrx=&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                // the PIN is masked before logging
                                Log.v("Kirim",paramtrx.replace("&pin="+Uri.encode(PIN),"&pin=****"));
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No",null)
                        .show();
            }
        });
        Button buttonkontak = findViewById(R.id.cmdkontak_finance);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen contact comes back through onActivityResult under the
                // RESULT_PICK_CONTACT request code.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
    }
    /**
     * Starts the download off the main thread; the body is delivered to GrabURL.onPostExecute,
     * which either shows an error toast or calls displayproduk.
     */
    public void FgrabURL(String url){
        new GrabURL().execute(url);
    }
    private void displayproduk(String JSONResp){
        // Clearing first makes a repeated load replace the list rather than append to it.
        produks.clear();
        try {
            Produk fproduk;
            Gson gson = new Gson();
            JSONObject mainObject = new JSONObject(JSONResp);
            JSONArray dataArray = mainObject.getJSONArray("data");
            // Built in parallel with produks; names are upper-cased only for display, while each
            // Produk is mapped by Gson from the same JSON object and keeps the server's values.
            String[] produk_array = new String[dataArray.length()];
            for(int i=0;i<dataArray.length();i++){
                produk_array[i] = dataArray.getJSONObject(i).getString("namaproduk").toUpperCase();
                fproduk= gson.fromJson(dataArray.getJSONObject(i).toString(), Produk.class);
                produks.add(fproduk);
            }
            Spinner spproduk = findViewById(R.id.spinner_finance);
            ArrayAdapter<String>  adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, produk_array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spproduk.setAdapter(adapter);
        } catch (JSONException e) {
            // If the body is not JSON or lacks a "data" array, the exception is only logged and
            // the spinner adapter is not replaced.
            e.printStackTrace();
        }
    }
    private void tutup(){
        // Restores the starting state: inquiry panel visible, payment and result panels hidden,
        // and all text fields emptied.
        LinearLayout  paymentlayout = findViewById(R.id.viewinquiry_finance);
        paymentlayout.setVisibility(View.VISIBLE);
        paymentlayout = findViewById(R.id.viewpayment_finance);
        paymentlayout.setVisibility(View.INVISIBLE);
        paymentlayout = findViewById(R.id.viewhasilbayar_finance);
        paymentlayout.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }
    /**
     * Downloads the product list as plain text; the error flag lets onPostExecute tell a failure
     * message apart from a real response body.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        private static final int  REGISTRATION_TIMEOUT = 3 * 1000;
        private static final int  WAIT_TIMEOUT = 30 * 1000;
        private String content = null;
        private boolean error = false;
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {

            try {
                    URL url = new URL(urls[0]);
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.connect();
                    httpConnection.getInputStream();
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
                // This text is returned as the result and shown in a toast, because error is now
                // true.
                content = "Error connecting to Server";
            }
            return content;
        }
        /**
         * Runs instead of onPostExecute when the task is cancelled and shows the same connection
         * error toast.
         */
        protected void onCancelled() {
            Toast toast = Toast.makeText(bayarfinance.this, "Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }
        protected void onPostExecute(String content) {
            if(error) {
                Toast toast = Toast.makeText(bayarfinance.this, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
              displayproduk(content);
            }
        }
    }
    /**
     * Posts the transaction body to ppob.php and turns the JSON reply into a panel change or an
     * info dialog.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private String hasil;
        private ProgressDialog pdia;
        @Override
        protected String doInBackground(String... params) {
            String urlParameters = params[1];
            String key =  getResources().getString(R.string.appkey);
            // The header value is the hex MD5 of the appkey resource string followed by the device
            // id, so it is fixed for a given install.
            String authorization = md5(key + params[2]);
            try {
                URL url = new URL(params[0] + "ppob.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", authorization);
                httpConnection.setDoOutput(true);
                // DataOutputStream.writeBytes keeps only the low eight bits of each char, so the
                // body is written as single-byte characters.
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line+"\n");
                }
                br.close();
                hasil = sb.toString();

            } catch (Exception e) {
                // On any failure hasil is left null, and onPostExecute then shows the connection
                // error toast.
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(bayarfinance.this);
            pdia.setMessage("Mohon ditunggu...");
            // A non-cancelable dialog blocks the screen until the response arrives and
            // onPostExecute dismisses it.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the dialog also closes on the null-result path.
            pdia.dismiss();
            if (result == null) {
                Toast.makeText(bayarfinance.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:",result);
            try {
                JSONObject responseObj = new JSONObject(result);
                // Kept in the msg field so the share button can send it later; "@" in the text
                // marks line breaks when displayed.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");
                // Only status "0" changes the panels; any other status shows msg in an info dialog
                // and leaves the current panel as it was.
                switch (status){
                    case "0":
                        // jenis is the value set by whichever button started this request; any
                        // other value leaves the screen unchanged.
                        switch (jenis) {
                            case "5":
                                LinearLayout paymentlayout = findViewById(R.id.viewinquiry_finance);
                                paymentlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewpayment_finance);
                                paymentlayout.setVisibility(View.VISIBLE);
                                txthasil.setText(msg.replace("@","\n"));
                                break;
                            case "6":
                                paymentlayout = findViewById(R.id.viewinquiry_finance);
                                paymentlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewpayment_finance);
                                paymentlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewhasilbayar_finance);
                                paymentlayout.setVisibility(View.VISIBLE);
                                txthasil.setText("");
                                txthasilbayar.setText(msg.replace("@","\n"));
                                break;
                            default:
                                break;
                            }
                           break;
                       default:
                        new AlertDialog.Builder(bayarfinance.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK",null)
                                .show();
                }
            } catch (JSONException e) {
                // Json parsing error
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled pick or any other non-OK result only writes a log line.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    // moveToFirst returns false when the returned URI has no row, in which case
                    // the field is left unchanged.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // The HAS_PHONE_NUMBER column holds "1" when the contact has at least one
                        // number; only then is the phone table queried.
                        if (Integer.valueOf(hasPhone) == 1) {
                            Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + id, null, null);

                            String no;
                            // Each number overwrites the field, so when a contact has several
                            // numbers the last one returned is the one that stays.
                            while (phones.moveToNext()) {
                                no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Converts the country prefix to a local leading zero and removes
                                // dashes, e.g. "+62812-3456" becomes "08123456".
                                no = no.replace("+62","0").replace("-","");
                                txtidpel.setText(no);
                            }
                            phones.close();
                        }
                    }
                    c.close();
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }
    private void shareIt(String ss) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The base URL string is used as the subject and the last server message as the body text.
        String shareBody = getResources().getString(R.string.BaseUrl);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ss);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Returns a random id between 100 and 100000 inclusive.
     */
    public static final Integer ambilidtrx(){
        Random randomno = new Random();
        // nextInt(99901) yields 0 to 99900, so adding 100 gives 100 to 100000, e.g. a draw of 0
        // returns 100.
        Integer idtrx = randomno.nextInt(99901) + 100;
        return idtrx ;
    }
    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or an empty string when the MD5
     * algorithm cannot be obtained.
     */
    public static final String md5(final String input) {
        String md5 ;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.getBytes with no argument uses the platform default charset.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into its unsigned value, e.g. -1 becomes
                // 255 and gives "ff", and the padding below turns 10 ("a") into "0a" so every byte
                // adds exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = "";

        }
        return md5;
    }
}
