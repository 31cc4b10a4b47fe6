/*
 * Lets the user look up a bill by customer id and then pay it, both through one remote endpoint.
 * The check and pay buttons each store a request type in the shared field jenis, draw a random
 * transaction number and ask for a PIN in a dialog; Yes starts KirimTransaksi, which posts the
 * parameters with an Authorization hash of the app key and device id. When the response arrives,
 * jenis decides which panel becomes visible, and the server message is kept in msg for sharing.
 * tutup puts the screen back into look-up mode, and a contact picker can fill the id field with a
 * phone number.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BayarPLN extends AppCompatActivity {

    private Button btncektagihan,btnbayar,btntutup,btnshare;
    /**
     * Each button press overwrites these fields and the background task reads them later; msg
     * stays null until a response has been parsed.
     */
    private String PIN,DEVICE_ID,idtrx,Notujuan,paramtrx,msg;
    private EditText txtidpel;
    /**
     * onPostExecute switches on jenis, so it must still hold the value set by the button that
     * started the request.
     */
    private String jenis,myURL = null;
    private TextView txthasil,txthasilbayar;
    /**
     * Sent with startActivityForResult and matched again in onActivityResult.
     */
    private static final int RESULT_PICK_CONTACT =1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_pln);
        // KirimTransaksi appends the endpoint file name straight onto this value with no
        // separator, and shareIt uses it as the share subject.
        myURL = getResources().getString(R.string.BaseUrl);
        // The device id is used twice: as the uuid parameter and, joined with the app key, as the
        // input to the Authorization hash.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        txtidpel = findViewById(R.id.txt_idpel_pln);
        txthasil = findViewById(R.id.txthasilcekpln);
        txthasilbayar = findViewById(R.id.txthasilbayarpln);
        btncektagihan = findViewById(R.id.btncektagihanpln);
        btnshare =findViewById(R.id.btnsharepln);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any response has been parsed, msg is null and the share text is empty.
                shareIt(msg);
            }
        });
        btntutup =findViewById(R.id.btntutuppln);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tutup();
            }
        });

        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "5" marks a look-up; onPostExecute tests this same value to show the bill panel.
                jenis = "5";
                Notujuan = txtidpel.getText().toString();
                // A new number is drawn on every press, from 100 to 100000.
                idtrx = String.valueOf(ambilidtrx());
                View mView = LayoutInflater.from(BayarPLN.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder alert = new AlertDialog.Builder(BayarPLN.this);
                alert.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                PIN = userInputDialogEditText.getText().toString();
                                // Built only when Yes is pressed, so it holds the PIN just typed;
                                // idtrx appears twice, first empty and then with the random
                                // number.
                                paramtrx = "uuid="+DEVICE_ID+"&kodeproduk=PLN&tujuan="+Notujuan+"&idtrx=&pin="+PIN+"&jenis="+jenis+"&idtrx="+idtrx+"";
                                // The PIN is masked before logging
                                Log.v("Kirim",paramtrx.replace("&pin="+PIN,"&pin=****"));
                                // The argument order (base URL, body, device id) must match
                                // params[0], params[1] and params[2] in doInBackground.
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        btnbayar = findViewById(R.id.btnpaypln);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "6" marks a payment; apart from this value the handler matches the look-up one.
                jenis = "6";
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());
                View mView = LayoutInflater.from(BayarPLN.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder alert = new AlertDialog.Builder(BayarPLN.this);
                alert.setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                PIN = userInputDialogEditText.getText().toString();
                                paramtrx = "uuid="+DEVICE_ID+"&kodeproduk=PLN&tujuan="+Notujuan+"&idtrx=&pin="+PIN+"&jenis="+jenis+"&idtrx="+idtrx+"";
                                // The PIN is masked before logging
                                Log.v("Kirim",paramtrx.replace("&pin="+PIN,"&pin=****"));
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        Button buttonkontak = findViewById(R.id.cmdkontakpln);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen contact comes back in onActivityResult under RESULT_PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
    }

    private  void tutup(){
        // INVISIBLE hides the result panels but keeps their layout space; all three text fields
        // are cleared so the next look-up starts empty.
        LinearLayout inquirylayout = findViewById(R.id.viewinquiry);
        inquirylayout.setVisibility(View.VISIBLE);

        LinearLayout paymentlayout = findViewById(R.id.viewpaymentpln);
        paymentlayout.setVisibility(View.INVISIBLE);
        LinearLayout paymentlayout2 = findViewById(R.id.viewhasilbayarpln);
        paymentlayout2.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the pick is cancelled, the code only logs it and the id field keeps its text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // If the cursor is empty, nothing is set.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed, and only "1" leads to
                        // the phone lookup.
                        if (Integer.valueOf(hasPhone) == 1) {
                            Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Each number overwrites the field, so with several numbers the last
                            // row wins.
                            while (numbers.moveToNext()) {
                                String numberStr = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // "+62812-345-678" becomes "0812-345-678" and then "0812345678";
                                // spaces are kept.
                                String no = numberStr.replace("+62","0").replace("-","");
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
     * Returns the raw response body, or null when the request threw.
     */
    private class KirimTransaksi extends AsyncTask <String, Void, String> {
        private ProgressDialog pdia;
        /**
         * Every execute creates a new instance, so hasil starts as null and stays null on failure.
         */
        private String hasil;

        protected String doInBackground(String... params) {

            // Create data variable for sent values to server
            String urlParameters = params[1];
            String skey = getResources().getString(R.string.appkey);
            // The result is 32 lowercase hex characters, or "" if MD5 is unavailable.
            String key = md5(skey + params[2]);

            //Create Http Connection
            try {
                URL url = new URL(params[0]+"ppob.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", key);
                httpConnection.setDoOutput(true);
                // Send post request
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // writeBytes keeps only the low byte of each char, so characters above 0xFF are
                // sent altered.
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                //Reader
                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = "";

                // Read Server Response
                while((line = br.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line + "\n");
                }
                br.close();
                hasil = sb.toString();
            }catch (Exception e){
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the buttons cannot start a second request before
            // onPostExecute dismisses it.
            pdia = new ProgressDialog(BayarPLN.this);
            pdia.setMessage("Mohon ditunggu...");
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            pdia.dismiss();
            // No response when the request failed
            if (s == null) {
                Toast.makeText(BayarPLN.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:",s);
            try {
                JSONObject responseObj = new JSONObject(s);
                // getString throws JSONException if "msg" or "status" is missing; the catch only
                // prints it, so the screen does not change.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");
                // Only status "0" changes the panels; any other value shows the server message in
                // an Info dialog.
                switch (status){
                    case "0":
                        switch (jenis){
                            case "5":
                                LinearLayout inquirylayout = findViewById(R.id.viewinquiry);
                                inquirylayout.setVisibility(View.INVISIBLE);
                                LinearLayout layoutpayment= findViewById(R.id.viewpaymentpln);
                                layoutpayment.setVisibility(View.VISIBLE);
                                // Each '@' becomes a line break, so "A@B" shows on two lines.
                                txthasil.setText(msg.replace("@","\n"));
                                break;
                            case "6":
                                // A successful payment hides both the look-up and bill panels,
                                // clears the bill text and shows the receipt panel.
                                LinearLayout inquirylayout1 = findViewById(R.id.viewinquiry);
                                inquirylayout1.setVisibility(View.INVISIBLE);
                                LinearLayout layoutpayment1= findViewById(R.id.viewpaymentpln);
                                layoutpayment1.setVisibility(View.INVISIBLE);
                                LinearLayout paymentlayout = findViewById(R.id.viewhasilbayarpln);
                                paymentlayout.setVisibility(View.VISIBLE);
                                txthasil.setText("");
                                txthasilbayar.setText(msg.replace("@","\n"));
                                break;
                        }
                        break;
                    default:
                        new AlertDialog.Builder(BayarPLN.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK", null)
                                .show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void shareIt(String sharedbody) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject is the base URL resource and the body is the last server message.
        String sub = getResources().getString(R.string.BaseUrl);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedbody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public static final Integer ambilidtrx(){
        Random rnd = new Random();
        // nextInt(99901) returns 0 to 99900, so n falls between 100 and 100000; it is autoboxed to
        // Integer.
        int n = 100 + rnd.nextInt(99901);
        return n;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, or ""
     * if the algorithm is missing.
     */
    public static final String  md5(String input) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes negative bytes positive (byte -1 becomes "ff"), and the
                // loop pads single digits (0x0a "a" becomes "0a").
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
