/*
 * Loads a product list for the operator id held by the application object, fills a spinner with
 * it, and then lets the user send one of two PIN-confirmed requests for the chosen product and
 * customer id. GrabURL fetches the list with a GET and hands it to displayproduk. Each button
 * click stores its request in fields. KirimTransaksi POSTs them and shows the result in one of
 * three panels. The fields jenis and msg are shared state: the click handler sets jenis before the
 * task runs, and onPostExecute reads it to choose a panel. msg keeps the last server message for
 * the share button. A contact picker can fill the customer id field, and tutup returns the screen
 * to the inquiry panel.
 */
package id.co.dranofen.arbmobile;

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

public class bayartv extends AppCompatActivity {
    /**
     * jenis is written by a click handler and read later in KirimTransaksi.onPostExecute. If a
     * second request starts before the first answers, the panel choice follows the latest click.
     * msg stays null until a KirimTransaksi response has been parsed.
     */
    private String myURL,jenis,KodeProduk, Notujuan,PIN,idtrx,paramtrx,DEVICE_ID,msg;
    /**
     * Filled in the same order as the spinner entries, so a spinner position can be used directly
     * as an index into this list.
     */
    private ArrayList<Produk> produks;
    private EditText txtidpel;
    private TextView txthasil,txthasilbayar;
    private Button btncektagihan, btnbayar,btntutup, btnshare;
    /**
     * Read from GlobalVariable in onCreate and appended to the product-list URL.
     */
    private String idoperator = null;

    /**
     * Request code that onActivityResult matches to recognise the contact picker result.
     */
    private static final int RESULT_PICK_CONTACT = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayartv);

        produks = new ArrayList<>();
        //set link
        myURL = getResources().getString(R.string.BaseUrl);
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        idoperator = globalVariable.getIdoperatorPPOBTV();

        // Buat koneksi internet
        FgrabURL(myURL + "dtproduk.php?idoperator="+idoperator);
        // The ANDROID_ID is used twice: as the uuid body parameter, and with the appkey resource
        // as the input to the Authorization hash.
        DEVICE_ID = android.provider.Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);
        txtidpel = findViewById(R.id.txt_idpel_tv);
        txthasil = findViewById(R.id.txthasilcek_tv);
        txthasilbayar = findViewById(R.id.txthasilbayar_tv);

        btncektagihan = findViewById(R.id.btncektagihan_tv);
        btnshare = findViewById(R.id.btnshare_tv);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt(msg);
            }
        });

        btntutup = findViewById(R.id.btntutup_tv);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutup();
            }
        });

        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The list is empty until GrabURL has finished and displayproduk has parsed at
                // least one entry. Without this check, produks.get would throw an
                // IndexOutOfBoundsException.
                if (produks.isEmpty()) {
                    Toast.makeText(bayartv.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // "5" makes onPostExecute show the payment panel with the returned text in
                // txthasil.
                jenis = "5";
                Spinner spproduk = findViewById(R.id.spinner_tv);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());

                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                // A new random id from ambilidtrx is drawn on every click, so retries do not reuse
                // an id.
                idtrx = String.valueOf(ambilidtrx());

                LayoutInflater li = LayoutInflater.from(bayartv.this);
                View mView = li.inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(bayartv.this);
                dialogBuilder.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();
                                // The PIN is read only when Yes is pressed. Only Notujuan and PIN
                                // go through Uri.encode; the other values are inserted into the
                                // body as they are.
                                paramtrx = "uuid="+DEVICE_ID+"&kodeproduk="+KodeProduk+"&tujuan="+Uri.encode(Notujuan)+"&idtrx=&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        btnbayar = findViewById(R.id.btnpay_tv);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (produks.isEmpty()) {
                    Toast.makeText(bayartv.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // "6" makes onPostExecute hide both input panels and show the result panel with
                // the text in txthasilbayar.
                jenis = "6";
                Spinner spproduk = findViewById(R.id.spinner_tv);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());

                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());

                LayoutInflater li = LayoutInflater.from(bayartv.this);
                View mView = li.inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(bayartv.this);
                dialogBuilder.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();
                                paramtrx = "uuid="+DEVICE_ID+"&kodeproduk="+KodeProduk+"&tujuan="+Uri.encode(Notujuan)+"&idtrx=&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        final Button buttonkontak = findViewById(R.id.cmdkontak_tv);
        // set on-click listener
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system contact picker; the chosen contact comes back through
                // onActivityResult under RESULT_PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
    }

    /**
     * Starts the asynchronous product-list download; its result reaches displayproduk on the UI
     * thread.
     */
    public void FgrabURL(String url) {
        new GrabURL().execute(url);
    }

    /**
     * Expects three execute arguments: the base URL, the form-encoded body, and the device id used
     * for the Authorization header.
     */
    private class KirimTransaksi extends AsyncTask<String , Void ,String> {
        private String hasil;
        private ProgressDialog pdia;

        @Override
        protected String doInBackground(String... params) {
            //params comes from the execute() call: params[0] is the url.

            String urlParameters = params[1];
            String key = getResources().getString(R.string.appkey);
            // The header value is the lowercase hex MD5 of the appkey string followed by the
            // device id, computed through md5 below.
            String authorization = md5(key + params[2]);

            try {
                // The endpoint name is appended to the base URL, so the BaseUrl resource must end
                // with a path separator.
                URL url = new URL(params[0] + "ppob.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", authorization);
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // DataOutputStream.writeBytes writes only the low eight bits of each char, so the
                // body reaches the server byte for byte only while it is ASCII.
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    // A newline is appended after each line read, so the text ends in whitespace;
                    // JSONObject accepts this when parsing.
                    sb.append(line + "\n");
                }
                br.close();
                hasil = sb.toString();

            } catch (Exception e) {
               // On any failure hasil keeps its initial null, and onPostExecute turns that into
               // the connection-error toast.
               e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(bayartv.this);
            pdia.setMessage("Mohon ditunggu...");
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute closes it.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before any early return, so it closes on every outcome.
            pdia.dismiss();
            if (s == null) {
                Toast.makeText(bayartv.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:",s);

            try {
                JSONObject responseObj = new JSONObject(s);
                // getString throws JSONException if "msg" or "status" is missing. The catch below
                // only logs it, so the user then sees nothing.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");
                // Only the string "0" leads to a panel change. Any other status shows msg in an
                // Info dialog and leaves the panels as they were.
                switch (status) {
                    case "0" :
                        switch(jenis){
                            case "5" :
                                LinearLayout inquirylayout = findViewById(R.id.viewinquiry_tv);
                                inquirylayout.setVisibility(View.INVISIBLE);
                                LinearLayout paymentlayout = findViewById(R.id.viewpayment_tv);
                                paymentlayout.setVisibility(View.VISIBLE);
                                // Each "@" in the server message becomes a line break, e.g. "A@B"
                                // is shown as two lines.
                                txthasil.setText(msg.replace("@","\n"));
                                break;
                            case "6" :
                                LinearLayout inquirylayout2 = findViewById(R.id.viewinquiry_tv);
                                inquirylayout2.setVisibility(View.INVISIBLE);
                                LinearLayout paymentlayout2 = findViewById(R.id.viewpayment_tv);
                                paymentlayout2.setVisibility(View.INVISIBLE);
                                LinearLayout paymentlayout3 = findViewById(R.id.viewhasilbayar_tv);
                                paymentlayout3.setVisibility(View.VISIBLE);

                                // The inquiry text is cleared so that only the payment result
                                // remains visible.
                                txthasil.setText("");

                                txthasilbayar.setText(msg.replace("@","\n"));
                                break;
                        }

                        break;
                    default:
                        new AlertDialog.Builder(bayartv.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK", null).show();
                        break;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the product list with a plain GET. It signals failure through the error flag
     * instead of returning null.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        private static final int REGISTRATION_TIMEOUT = 3 * 1000;
        private static final int WAIT_TIMEOUT = 30 * 1000;
        private String content = null;
        private boolean error = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            //params comes from the execute() call: params[0] is the url.

            try {
                URL url = new URL(params[0]);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

                httpConnection.connect();

                httpConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // With error set, onPostExecute shows content as a toast instead of passing it to
                // displayproduk.
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute if the task is cancelled.
            Toast toast = Toast.makeText(bayartv.this, "Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }

        @Override
        protected void onPostExecute(String content) {
            if (error) {
                Toast toast = Toast.makeText(bayartv.this, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displayproduk(content);
            }
        }
    }

    /**
     * Clears the list first so that repeated loads do not append duplicates. Each element of the
     * "data" array produces both an uppercased namaproduk label and a Gson-built Produk in the
     * same loop, so index i matches. For example, a two-element array gives spinner positions 0
     * and 1, which map to produks.get(0) and produks.get(1).
     */
    private void displayproduk(String response) {
        produks.clear();

        try {
            Gson gson = new Gson();
            JSONObject objmsg = new JSONObject(response);
            JSONArray dataArray = objmsg.getJSONArray("data");

            String[] produk_array = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                produk_array[i] = dataArray.getJSONObject(i).getString("namaproduk").toUpperCase();

                Produk fproduk = gson.fromJson(dataArray.getJSONObject(i).toString(), Produk.class);
                produks.add(fproduk);
            }
            Spinner spproduk = findViewById(R.id.spinner_tv);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    produk_array
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Replacing the adapter resets the spinner so that it shows the newly parsed labels.
            spproduk.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the screen to its input state: it shows the inquiry panel, hides the payment and
     * result panels, and clears both result texts and the customer id.
     */
    private void tutup(){
        LinearLayout inquirylayout = findViewById(R.id.viewinquiry_tv);
        inquirylayout.setVisibility(View.VISIBLE);
        LinearLayout paymentlayout2 = findViewById(R.id.viewpayment_tv);
        paymentlayout2.setVisibility(View.INVISIBLE);
        LinearLayout paymentlayout3 = findViewById(R.id.viewhasilbayar_tv);
        paymentlayout3.setVisibility(View.INVISIBLE);

        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only the contact-picker request code is handled; other codes fall through to the result
        // check below.
        switch (reqCode) {
            case (RESULT_PICK_CONTACT):
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed. Phone rows are queried
                        // only when it equals 1.
                        if (Integer.valueOf(hasPhone) == 1) {

                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Every phone row of the contact is written to the field in turn, so
                            // the last number returned is the one left.
                            while (phones.moveToNext()) {
                                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Numbers are normalised by turning "+62" into "0" and removing
                                // dashes. For example, "+62812-3456-789" becomes "08123456789";
                                // spaces are kept.
                                number = number.replace("+62", "0").replace("-", "");
                                txtidpel.setText(number);
                            }
                            phones.close();
                        }
                    }
                    c.close();
                }
                break;
        }
        // Checked for every request code, so any result other than RESULT_OK is logged as a failed
        // contact pick.
        if (resultCode != RESULT_OK) {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * Shares s as plain text through the system chooser, with the app name as subject. The share
     * button passes msg, which is null before any response.
     */
    private void shareIt(String s) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * nextInt(99901) returns 0 to 99900, so adding 100 gives ids from 100 to 100000. For example,
     * a draw of 0 gives 100.
     */
    public static final Integer ambilidtrx() {
        Random rand = new Random();
        int  n = rand.nextInt(99901) + 100;
        return n;
    }

    /**
     * Hex-encodes the MD5 digest of the string's bytes in the platform default charset. Each byte
     * is masked with 0xFF so negative bytes become 0 to 255, and single digits are zero-padded.
     * For example, byte -1 becomes "ff" and byte 10 becomes "0a", giving 32 hex characters in
     * total. If the algorithm is unavailable, the method returns an empty string.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String s = Integer.toHexString(bytes[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
