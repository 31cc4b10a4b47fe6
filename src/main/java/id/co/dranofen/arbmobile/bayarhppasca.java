/*
 * Lets a user check and pay a postpaid bill through a server. On start it fetches a product list
 * for the operator id held in GlobalVariable and fills a spinner with it, keeping a parallel list
 * of Produk objects so the spinner position selects the product. The check button (jenis 5) and
 * the pay button (jenis 6) each collect a product code, a customer id and a random transaction id,
 * ask for a PIN in a dialog, then post to ppob.php through KirimTransaksi. The reply's status and
 * the jenis field decide which of three layouts is visible and where the message appears. The msg
 * field carries that message on to the share button.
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

public class bayarhppasca extends AppCompatActivity {
    private Button btncektagihan;
    private EditText txtidpel;
    private TextView txthasil;
    private TextView txthasilbayar;
    private String DEVICE_ID;
    /**
     * Last message parsed from a ppob.php reply, passed to shareIt by btnshare; null until a reply
     * containing msg has been parsed.
     */
    private String msg;
    private String Notujuan;
    private String KodeProduk;
    private String myURL;
    private String paramtrx;
    private String PIN;
    /**
     * Holds "5" for a bill check or "6" for a payment. It is set on each click and read again in
     * KirimTransaksi.onPostExecute, so the layout chosen follows the most recent click.
     */
    private String jenis;
    private String idoperator = null;
    /**
     * Kept in the same order as the spinner entries built in displayproduk, so a spinner position
     * indexes this list directly.
     */
    private ArrayList<Produk> produks;
    private String idtrx;
    private Button btntutup;
    private Button btnbayar;
    private Button btnshare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayarhppasca);
        produks = new ArrayList<Produk>();
        myURL = getResources().getString(R.string.BaseUrl);
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        idoperator = globalVariable.getIdoperatorPPOBHPPASCA();
        // The operator id is appended as it is, with no encoding, and BaseUrl is used as a prefix
        // for the script name.
        String fullURL = myURL + "dtproduk.php?idoperator=" + idoperator;
        // The fetch runs in the background, so the spinner and produks stay empty until GrabURL
        // finishes; this is why both buttons first check produks.isEmpty.
        FgrabURL(fullURL);
        // ANDROID_ID is sent as the uuid field and is also hashed into the Authorization header in
        // KirimTransaksi.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        txtidpel = findViewById(R.id.txt_idpel_hp);
        txthasil = findViewById(R.id.txthasilcek_hp);
        txthasilbayar = findViewById(R.id.txthasilbayar_hp);
        btncektagihan = findViewById(R.id.btncektagihan_hp);
        btnshare = findViewById(R.id.btnshare_hp);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt(msg);
            }
        });
        btntutup = findViewById(R.id.btntutup_hp);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutup();
            }
        });
        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops here when the list has not loaded yet, or loaded with no products, because
                // produks.get below would otherwise throw.
                if (produks.isEmpty()) {
                    Toast.makeText(bayarhppasca.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // Jenis 5 asks for a bill check; on success KirimTransaksi shows the payment
                // layout with the bill text.
                jenis = "5";
                Spinner spproduk = findViewById(R.id.spinner_hp);
                // The spinner position indexes produks because displayproduk adds to both in the
                // same loop order.
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                // A new random id is drawn on every click, in the range documented at ambilidtrx.
                idtrx = String.valueOf(ambilidtrx());
                View mView = LayoutInflater.from(bayarhppasca.this).inflate(R.layout.layout_dialog,null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                new AlertDialog.Builder(bayarhppasca.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The PIN is read only when Yes is tapped. No dismisses the dialog
                                // without sending anything.
                                PIN = userInputDialogEditText.getText().toString();
                                // The customer id and PIN pass through Uri.encode, so characters
                                // such as & or = cannot split the form body; DEVICE_ID and
                                // KodeProduk are inserted as they are.
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=" + KodeProduk + "&tujuan=" + Uri.encode(Notujuan) + "&idtrx=&pin=" + Uri.encode(PIN) + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                // The parameter order matters: base URL, form body, then the
                                // device id that KirimTransaksi hashes for authorization.
                                new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });
        btnbayar = findViewById(R.id.btnpay_hp);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (produks.isEmpty()) {
                    Toast.makeText(bayarhppasca.this, "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                // Jenis 6 asks for payment. The rest of the flow matches the check button, but on
                // success the result layout is shown instead.
                jenis = "6";
                Spinner spproduk = findViewById(R.id.spinner_hp);
                Produk fproduk = produks.get(spproduk.getSelectedItemPosition());
                KodeProduk = fproduk.getKodeProduk();
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());
                View mView = LayoutInflater.from(bayarhppasca.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                new AlertDialog.Builder(bayarhppasca.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PIN = userInputDialogEditText.getText().toString();
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=" + KodeProduk + "&tujuan=" + Uri.encode(Notujuan) + "&idtrx=&pin=" + Uri.encode(PIN) + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();

            }
        });
        Button buttonkontak = findViewById(R.id.cmdkontak_hp);

        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The chosen contact comes back in onActivityResult under the same request code.
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });

    }
    public void FgrabURL(String url) {
        GrabURL task = new GrabURL();
        task.execute(new String[]{url});
    }
    /**
     * Fetches a URL with a plain GET and returns the body text. The error flag tells onPostExecute
     * whether the result is data or a message to show.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        private String content = null;
        private boolean error = false;

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.connect();
                httpConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Every line gets a trailing newline, so the content ends with one; JSONObject
                    // ignores that whitespace.
                    sb.append(line + "\n");
                }

                br.close();
                content = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the IOException that getInputStream raises for an HTTP
                // error status, sets the flag, and the returned text becomes the toast message.
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        @Override
        protected void onCancelled() {
            Toast toast = Toast.makeText(bayarhppasca.this, "Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }

        private static final int REGISTRATION_TIMEOUT = 3 * 1000;
        private static final int WAIT_TIMEOUT = 30 * 1000;

        @Override
        protected void onPostExecute(String content) {
            // On success the body goes to displayproduk; on failure the spinner stays empty.
            if (error) {
                Toast toast = Toast.makeText(bayarhppasca.this, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displayproduk(content);
            }
        }
    }
    /**
     * Parses a body of the form {"data":[{...,"namaproduk":...},...]} and rebuilds both produks
     * and the spinner from it.
     */
    private void displayproduk(String response) {
        // The list is cleared first, so a reload never duplicates entries.
        produks.clear();
        try {
            Gson gson = new Gson();
            JSONObject jsonobject = new JSONObject(response);
            JSONArray dataArray = jsonobject.getJSONArray("data");
            String[] produk_array = new String[dataArray.length()];

            for (int i = 0; i < dataArray.length(); i++) {
                // Only the displayed name is upper-cased; the Produk object built from the same
                // JSON keeps its fields as sent.
                produk_array[i] = dataArray.getJSONObject(i).getString("namaproduk").toUpperCase();
                Produk fproduk = gson.fromJson(dataArray.getJSONObject(i).toString(), Produk.class);
                produks.add(fproduk);
            }
            Spinner spproduk = findViewById(R.id.spinner_hp);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, produk_array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spproduk.setAdapter(adapter);
        } catch (JSONException e) {
            // If the reply has no data array, produks stays cleared, so both buttons stop at their
            // empty-list toast.
            e.printStackTrace();
        }
    }
    /**
     * Returns the screen to its first state: the inquiry form is visible, both result layouts are
     * hidden and all text is cleared.
     */
    private void tutup(){
        LinearLayout inquirylayout = findViewById(R.id.viewinquiry_hp);
        inquirylayout.setVisibility(View.VISIBLE);
        LinearLayout paymentlayout2 = findViewById(R.id.viewpayment_hp);
        paymentlayout2.setVisibility(View.INVISIBLE);
        LinearLayout paymentlayout3 = findViewById(R.id.viewhasilbayar_hp);
        paymentlayout3.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }
    /**
     * Posts the form body to ppob.php and turns the JSON reply into a layout change or an info
     * dialog.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private String hasil;
        private ProgressDialog pdia;

        @Override
        protected String doInBackground(String... params) {

            String authkey = getResources().getString(R.string.appkey);
            String host = params[0] + "ppob.php";
            String postData = params[1];
            String auth = authkey + params[2];
            // The header is the lowercase hex MD5 of appkey followed by the device id, so it is
            // the same 32-character value on every request from one device.
            String authorization = md5(auth);
            try {
                URL url = new URL(host);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", authorization);
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // writeBytes keeps only the low eight bits of each char, so the body relies on its
                // values being ASCII, which Uri.encode ensures for the encoded fields.
                dStream.writeBytes(postData);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

                br.close();
                hasil = sb.toString();
            } catch (Exception e) {
                // On failure hasil stays null, and onPostExecute reports that as a connection
                // error.
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(bayarhppasca.this);
            pdia.setMessage("Mohon ditunggu...");
            // A non-cancelable dialog blocks further taps until onPostExecute dismisses it, which
            // keeps a second transaction from starting mid-request.
            pdia.setCancelable(false);
            pdia.show();

        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before any other branch, so the dialog closes on success, on error and on
            // unparseable replies alike.
            pdia.dismiss();
            if (s == null) {
                Toast.makeText(bayarhppasca.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:", s);
            try {
                JSONObject responseObj = new JSONObject(s);
                // msg is stored before status is checked, so failure messages can be shared as
                // well as success messages.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");
                // Status "0" means success and is handled by jenis. Any other value shows the
                // server's msg in an info dialog and leaves the layouts as they were.
                switch (status) {
                    case "0":
                        switch (jenis) {
                            case "5":
                                LinearLayout inquirylayout = findViewById(R.id.viewinquiry_hp);
                                inquirylayout.setVisibility(View.INVISIBLE);
                                LinearLayout CreditCek = findViewById(R.id.viewpayment_hp);
                                CreditCek.setVisibility(View.VISIBLE);
                                // The server marks line breaks with '@'. For example, "Nama:
                                // X@Tagihan: Y" is shown on two lines.
                                txthasil.setText(msg.replace("@", "\n"));
                                break;

                            case "6":
                                LinearLayout paymentlayout2 = findViewById(R.id.viewinquiry_hp);
                                paymentlayout2.setVisibility(View.INVISIBLE);
                                LinearLayout CreditCek2 = findViewById(R.id.viewpayment_hp);
                                CreditCek2.setVisibility(View.INVISIBLE);
                                LinearLayout CreditCek3 = findViewById(R.id.viewhasilbayar_hp);
                                CreditCek3.setVisibility(View.VISIBLE);
                                // The check text is cleared so that tutup and the next check start
                                // from an empty bill view.
                                txthasil.setText("");
                                txthasilbayar.setText(msg.replace("@", "\n"));
                                break;
                        }
                        break;
                    default:
                        new AlertDialog.Builder(bayarhppasca.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK", null)
                                .show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or that lacks msg or status, changes no layout. If
                // only status is missing, msg has already been replaced.
                e.printStackTrace();
            }

        }

    }
    /**
     * Request code that ties the contact picker started in onCreate to the case below.
     */
    private static final int RESULT_PICK_CONTACT = 1001;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker gives a result other than RESULT_OK; it is only logged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:

                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // An empty cursor skips straight to close, leaving the field unchanged.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is "1" when the contact has at least one number; other
                        // values skip the phone query.
                        if (Integer.valueOf(hasPhone) == 1) {
                            // The contact _ID is inserted into the selection so that only this
                            // contact's phone rows are returned.
                            Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            while (numbers.moveToNext()) {
                                // Numbers are rewritten to local form, for example "+6281-23"
                                // becomes "08123"; spaces are kept.
                                String no = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-", "");
                                // Each row overwrites the field, so for a contact with several
                                // numbers the last row returned is the one that stays.
                                txtidpel.setText(no);
                            }
                            numbers.close();
                        }
                    }
                    c.close();

                    break;
            }
        } else {
            // gagal memilih kontak
            Log.e("MainActivity", "Failed to pick contact");
        }
    }
    /**
     * Sends the last server message as plain text through the system chooser, with the BaseUrl
     * string as the subject.
     */
    private void shareIt(String msg) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.BaseUrl);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * nextInt(99901) returns 0 to 99900, so the result runs from 100 to 100000 inclusive. Ids are
     * not checked for uniqueness.
     */
    public static final Integer ambilidtrx() {
        Random r = new Random();
        return r.nextInt(99901) + 100;

    }

    /**
     * Returns the MD5 of the string's bytes as lowercase hex, two characters per byte, 32
     * characters in all.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1
                // gives "ff", and byte 10 gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the caller's Authorization header is
        // an empty string.
        return "";
    }
}
