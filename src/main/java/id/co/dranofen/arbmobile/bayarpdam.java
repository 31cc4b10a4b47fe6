/*
 * Lets the user look up and pay a water bill for a customer id. On creation it fetches the product
 * list for the operator id held in GlobalVariable, through GrabURL and displayproduk, and fills a
 * spinner with it. The check and pay buttons each gather the product code, target id and a random
 * transaction id, ask for a PIN, and post to ppob.php through KirimTransaksi, with jenis "5" for a
 * check and "6" for a payment. KirimTransaksi's result decides which of three layouts is visible
 * and stores the server text in msg for sharing, and tutup restores the first layout.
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

public class bayarpdam extends AppCompatActivity {

    /**
     * Code of the product chosen in the spinner, read again each time a button is pressed.
     */
    private String KodeProduk;
    /**
     * Holds the products in the same order as the spinner entries, so a spinner position is an
     * index into this list; displayproduk empties and refills it.
     */
    private ArrayList<Produk> produks;
    /**
     * Request code that onActivityResult matches to recognise the contact picker's answer.
     */
    private static final int RESULT_PICK_CONTACT = 1001;
    /**
     * jenis is set to "5" or "6" by the button pressed and read again in
     * KirimTransaksi.onPostExecute to pick the layout to show.
     */
    private String myURL,DEVICE_ID,jenis;
    private EditText txtidpel;
    private String Notujuan,paramtrx,idtrx;
    /**
     * msg keeps the last server message, including failure messages, and is what the share button
     * sends; it is null until the first response arrives.
     */
    private String msg,PIN;
    private TextView txthasil,txthasilbayar;
    private Button btncektagihan,btntutup,btnshare,btnbayar;
    private String idoperator=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayarpdam);
        produks = new ArrayList<>();
        // Script names are appended straight onto this value, so it must end where a path segment
        // can follow.
        myURL=getResources().getString(R.string.BaseUrl);
        GlobalVariable globalVariable= (GlobalVariable) getApplicationContext();

        idoperator=globalVariable.getIdoperatorPPOBPDAM();
        // The load runs in the background; until it finishes, produks is empty and both buttons
        // only show a toast.
        FgrabURL(myURL + "dtproduk.php?idoperator="+idoperator);
        // The Android ID is sent as the uuid parameter and is also hashed together with the app
        // key into the Authorization header.
        DEVICE_ID= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        txtidpel=findViewById(R.id.txt_idpel_pdam);
        txthasil=findViewById(R.id.txthasilcekpdam);
        txthasilbayar=findViewById(R.id.txthasilbayar_pdam);
        btncektagihan=findViewById(R.id.btncektagihan_pdam);
        btnshare=findViewById(R.id.btnshare_pdam);
        btnshare.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                shareIt(msg);
            }
        });
        btntutup=findViewById(R.id.btntutup_pdam);
        btntutup.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                tutup();
            }
        });
        btncektagihan.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (produks.isEmpty()) {
                    Toast.makeText(bayarpdam.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // "5" makes onPostExecute switch to the payment layout with the bill details.
                jenis="5";
                Spinner spproduk = findViewById(R.id.spinner_pdam);
                // Works only because displayproduk builds the spinner labels and produks from the
                // same array, in the same order.
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk=fproduk.getKodeProduk();
                Notujuan=txtidpel.getText().toString();
                // A fresh random id between 100 and 100000 is drawn on every press.
                idtrx=ambilidtrx().toString();
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(bayarpdam.this);
                View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(bayarpdam.this);
                alertDialogBuilderUserInput.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The PIN is read only when the user confirms; "No" closes the
                                // dialog without sending anything.
                                PIN = userInputDialogEditText.getText().toString();
                                // The body is form-encoded by hand: only the target id and the PIN
                                // go through Uri.encode, and every other value is inserted as it
                                // is.
                                paramtrx="uuid="+DEVICE_ID+"&kodeproduk="+KodeProduk+"&tujuan="+Uri.encode(Notujuan)+"&idtrx="+"&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                // Arguments are the base URL, the request body and the device id
                                // from which the auth key is derived.
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })

                        .setNegativeButton("No", null).show();


            }
        });
        btnbayar=findViewById(R.id.btnpaypdam);
        btnbayar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (produks.isEmpty()) {
                    Toast.makeText(bayarpdam.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // "6" makes onPostExecute hide the check and payment layouts and show the payment
                // result.
                jenis="6";
                Spinner spproduk = findViewById(R.id.spinner_pdam);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk=fproduk.getKodeProduk();
                Notujuan=txtidpel.getText().toString();
                idtrx=ambilidtrx().toString();
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(bayarpdam.this);
                View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(bayarpdam.this);
                alertDialogBuilderUserInput.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();
                                paramtrx="uuid="+DEVICE_ID+"&kodeproduk="+KodeProduk+"&tujuan="+Uri.encode(Notujuan)+"&idtrx="+"&pin="+Uri.encode(PIN)+"&jenis="+jenis+"&idtrx="+idtrx;
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })

                        .setNegativeButton("No", null).show();


            }
        });
        Button buttonkontak = findViewById(R.id.cmdkontak_pdam);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system contact picker; the chosen contact comes back in
                // onActivityResult under RESULT_PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });

    }
    public void FgrabURL(String url)
    {
        new GrabURL().execute(url);
    }

    /**
     * Downloads the product list with a plain GET; on success the body goes to displayproduk, on
     * failure a toast shows a fixed error text.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {

        private static final int  REGISTRATION_TIMEOUT = 3 * 1000;
        private static final int  WAIT_TIMEOUT = 30 * 1000;
        private String content=null;
        /**
         * Set on the worker thread and read in onPostExecute, it tells the fixed error text apart
         * from a real response body.
         */
        private boolean error=false;
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.connect();
                httpConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    // Every line gets a newline appended, so the content ends in a newline, and
                    // JSONObject tolerates that trailing whitespace.
                    sb.append(output + "\n");
                }
                br.close();
                content=sb.toString();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
                error=true;
                return "Error connecting to Server";
            }
        }
        @Override
        protected void onCancelled()
        {
            Toast toast=Toast.makeText(bayarpdam.this,"Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }
        @Override
        protected void onPostExecute(String content) {
            if (error) {
                Toast toast=Toast.makeText(bayarpdam.this,content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();

            } else {
                displayproduk(content);
            }
        }
    }
    /**
     * Expects an object with a "data" array; each element must have "namaproduk", which becomes
     * the upper-cased spinner label, and is also mapped by Gson into a Produk. With two elements,
     * the spinner gets two labels, produks gets two entries, and position 1 picks the second
     * product.
     */
    private void displayproduk(String response) {

        // Emptied first so that a second load replaces the list instead of appending to it; if
        // parsing fails part way, the entries added before the failure stay while the spinner
        // keeps its old adapter.
        produks.clear();
        try {
            Gson gson = new Gson();
            JSONArray dataArray = (new JSONObject(response)).getJSONArray("data");
            String[] produk_array = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                produk_array[i] =  dataArray.getJSONObject(i).getString("namaproduk").toUpperCase();
                Produk fproduk= gson.fromJson(dataArray.getJSONObject(i).toString(), Produk.class);
                produks.add(fproduk);
            }
            Spinner spproduk = findViewById(R.id.spinner_pdam);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, produk_array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spproduk.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Posts the transaction body to ppob.php, showing a blocking progress dialog meanwhile, and
     * returns the response text, or null when the request throws.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private String hasil;
        private ProgressDialog pdia;
        @Override
        protected String doInBackground(String... params) {
            URL url;
            String urlParameters = params[1];
            HttpURLConnection httpConnection;
            BufferedReader br;
            StringBuilder sb;
            String key = getResources().getString(R.string.appkey);
            // The key is the MD5 of the app key string followed by the device id, giving a
            // 32-character lowercase hex value.
            String keys = md5(key + params[2]);
            try {
                url = new URL(params[0] + "ppob.php");
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", keys);
                // Output must be enabled before getOutputStream, or no request body can be
                // written.
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // writeBytes keeps only the low eight bits of each char, so the body has to be
                // ASCII; Uri.encode ensures this for the target id and PIN.
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                br = new BufferedReader(
                        new InputStreamReader(
                                (httpConnection.getInputStream())
                        )
                );

                sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                hasil = sb.toString();

            } catch (Exception e) {
                // On any failure hasil stays null, since each task is new, and onPostExecute then
                // shows the connection error toast.
                e.printStackTrace();
            }

            return hasil;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pdia = new ProgressDialog(bayarpdam.this);
            pdia.setMessage("Mohon ditunggu...");
            // Because the dialog cannot be cancelled, the buttons cannot be pressed again until
            // the result is handled, so jenis stays the value used for this request.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before any branch, so the dialog never stays on screen, whatever the
            // result.
            pdia.dismiss();
            if (s == null) {
                Toast.makeText(bayarpdam.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:", s);
            try {
                JSONObject responseObj = new JSONObject(s);
                // If "msg" or "status" is missing, the JSONException is only logged and the screen
                // does not change.
                msg=responseObj.getString("msg");
                String status=responseObj.getString("status");
                LinearLayout inquirlayout, paymentlayout;
                // Status "0" means success; any other value shows msg in an info dialog and leaves
                // the layouts as they are.
                switch (status) {
                    case "0":
                        switch (jenis) {
                            case "5":
                                inquirlayout = findViewById(R.id.viewinquiry_pdam);
                                inquirlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewpayment_pdam);
                                paymentlayout.setVisibility(View.VISIBLE);
                                // The server marks line breaks with "@", so "A@B" is shown on two
                                // lines.
                                txthasil.setText(msg.replace("@","\n"));
                                break;
                            case "6":
                                inquirlayout = findViewById(R.id.viewinquiry_pdam);
                                inquirlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewpayment_pdam);
                                paymentlayout.setVisibility(View.INVISIBLE);
                                paymentlayout = findViewById(R.id.viewhasilbayar_pdam);
                                paymentlayout.setVisibility(View.VISIBLE);
                                // Clears the bill details from the check step, so they do not show
                                // again after the payment.
                                txthasil.setText("");
                                txthasilbayar.setText(msg.replace("@","\n"));
                                break;
                        }
                        break;
                    default:
                        new AlertDialog.Builder(bayarpdam.this)
                                .setTitle("Info").setIcon(R.drawable.ic_info_black_48dp).setMessage(msg)
                                .setPositiveButton("OK", null).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Puts the screen back in its first state: check layout visible, the other two hidden, and
     * both result texts and the id field empty.
     */
    private void tutup()
    {
        LinearLayout inquirlayout=findViewById(R.id.viewinquiry_pdam);
        inquirlayout.setVisibility(View.VISIBLE);
        LinearLayout paymentlayout=findViewById(R.id.viewpayment_pdam);
        paymentlayout.setVisibility(View.INVISIBLE);
        paymentlayout=findViewById(R.id.viewhasilbayar_pdam);
        paymentlayout.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // If the picker is cancelled or fails, only a log entry is written.
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case (RESULT_PICK_CONTACT):
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // Only the first row of the contact query is used.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER holds "1" when the contact has at least one number.
                        if (Integer.valueOf(hasPhone) == 1) {
                            Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Each number overwrites the field, so the last number the query
                            // returns is the one left in place.
                            while (numbers.moveToNext()) {
                                String no = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // The country prefix becomes a leading zero and dashes are
                                // removed: "+62-812-345" becomes "0-812-345" and then "0812345";
                                // spaces are left as they are.
                                no = no.replace("+62", "0");
                                no = no.replace("-", "");
                                txtidpel.setText(no);
                            }
                            numbers.close();
                        }
                    }
                    c.close();
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * The subject is the base URL string and the text is the given message, which is null if no
     * response has arrived yet.
     */
    private void shareIt(String s) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.BaseUrl);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public static final Integer ambilidtrx() {

        // nextInt(99901) returns 0 to 99900, so adding 100 gives 100 to 100000; separate calls can
        // give the same value.
        int randomInt = new Random().nextInt(99901) + 100;

        return randomInt;
    }
    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string if MD5 is not available.
     */
    public static final String md5(final String toEncrypt) {
        try {

            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a signed byte into 0–255, and the padding keeps two
                // digits per byte: -1 gives "ff" and 10 gives "a", which becomes "0a".
                String s = Integer.toHexString(bytes[i] & 0xFF);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
