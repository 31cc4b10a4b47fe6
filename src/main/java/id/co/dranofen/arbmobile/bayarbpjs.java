/*
 * Activity for checking and paying a bill by customer number. The two main buttons set jenis to
 * "5" or "6", pick a random idtrx, ask for a PIN in a dialog, build a form body and run
 * KirimTransaksi. KirimTransaksi POSTs the body to ppob.php with an Authorization header of
 * md5(appkey + device id) and returns the raw reply or null. onPostExecute parses status and msg:
 * status "0" switches the visible layout according to jenis, and any other status shows msg in a
 * dialog. The fields jenis, msg and the text views are shared between the click handlers and the
 * task's callbacks. A contact picker can fill the customer-number field.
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

public class bayarbpjs extends AppCompatActivity {
    /**
     * Fields written by the click handlers and read by the task; msg keeps the last server
     * message, which the share button sends.
     */
    private String DEVICE_ID,PIN,Notujuan,paramtrx,msg,myURL;
    /**
     * Request code that onActivityResult matches to recognise the contact picker result.
     */
    private static final int RESULT_PICK_CONTACT = 1001;
    private Button btncektagihan,btnbayar,btntutup,btnshare;
    private EditText txtidpel;
    private TextView txthasil,txthasilbayar;
    /**
     * jenis "5" leads to the payment view and "6" to the result view; idtrx is regenerated on each
     * button click.
     */
    private String jenis,idtrx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayarbpjs);
        myURL = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        txtidpel = findViewById(R.id.txt_idpel_bpjs);
        txthasil = findViewById(R.id.txthasilcekbpjs);
        txthasilbayar = findViewById(R.id.txthasilbpjs);
        btncektagihan = findViewById(R.id.btncektagihanbps);
        btnshare =findViewById(R.id.btnsharebpjs) ;
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // msg is null until a server reply has been parsed, so sharing before that sends
                // no text.
                shareIt(msg);
            }
        });
        btntutup = findViewById(R.id.btntutupbpjs);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutup();
            }
        });



        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPostExecute reads the jenis field when the reply arrives, so the layout switch
                // follows its value at that moment.
                jenis ="5";
                Notujuan = txtidpel.getText().toString();
                idtrx = ambilidtrx()+"";
                View mView = LayoutInflater.from(bayarbpjs.this).inflate(R.layout.layout_dialog,null);
                final EditText userInputDialogEditText =  mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder oBox = new AlertDialog.Builder(bayarbpjs.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();

                                // For DEVICE_ID "abc", Notujuan "123", PIN "1111", jenis "5" and
                                // idtrx "4321", the body is
                                // "uuid=abc&kodeproduk=BPJSKS&tujuan=123&idtrx=&pin=1111&jenis=5&idtrx=4321".
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN+ "&jenis=" + jenis+"&idtrx="+idtrx;
                                // Replaces the "&pin=<PIN>" substring so the logged body shows
                                // "&pin=****" in place of the PIN.
                                Log.v("Kirim",paramtrx.replace("&pin=" + PIN, "&pin=****"));
                                // Argument order must match doInBackground: params[0] is the base
                                // URL, params[1] is the form body and params[2] is the device id
                                // for the header.
                                new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null);
                oBox.show();
            }
        });
        btnbayar = findViewById(R.id.btnpaybpjs);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the check button, but jenis "6" makes a successful reply show the
                // result view.
                jenis ="6";
                Notujuan = txtidpel.getText().toString();
                idtrx = ambilidtrx()+"";
                View mView = LayoutInflater.from(bayarbpjs.this).inflate(R.layout.layout_dialog,null);
                final EditText userInputDialogEditText =  mView.findViewById(R.id.txtpindialog);
                AlertDialog.Builder oBox = new AlertDialog.Builder(bayarbpjs.this)
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PIN = userInputDialogEditText.getText().toString();

                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN+ "&jenis=" + jenis+"&idtrx="+idtrx;
                                Log.v("Kirim", paramtrx.replace("&pin=" + PIN, "&pin=****"));
                                new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null);
                oBox.show();
            }

        });

        Button buttonkontak = findViewById(R.id.cmdkontakbpjs);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });

    }
    /**
     * Restores the starting screen: the inquiry view is visible, the payment and result views are
     * invisible, and all three text fields are empty.
     */
    private void tutup(){
        LinearLayout paymentlayout1 = findViewById(R.id.viewinquirybpjs);
        paymentlayout1.setVisibility(LinearLayout.VISIBLE);
        LinearLayout paymentlayout2 = findViewById(R.id.viewpaymentbpjs);
        paymentlayout2.setVisibility(LinearLayout.INVISIBLE);
        LinearLayout paymentlayout3 = findViewById(R.id.viewhasilbpjs);
        paymentlayout3.setVisibility(LinearLayout.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only the contact-pick request is handled; the check after the switch just logs any
        // non-OK result code.
        switch (reqCode) {
            case (RESULT_PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // Reads only the first row of the picked contact; HAS_PHONE_NUMBER "1" means
                    // phone rows exist for that contact id.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (Integer.valueOf(hasPhone) == 1) {
                            // Selects every phone row whose CONTACT_ID equals the picked contact's
                            // _ID.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null,
                                    null);
                            // Each number overwrites the field, so the last row read remains.
                            while (phones.moveToNext()) {
                                // "+62812-3456-789" becomes "08123456789"; spaces and other
                                // characters are kept.
                                String no = phones.getString(
                                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                        .replace("+62", "0").replace("-", "");

                                txtidpel.setText(no);

                            }
                            phones.close();
                        }
                    }
                    c.close();
                }
                break;
        }
        if (resultCode != Activity.RESULT_OK) {
            Log.e("MainActivity", "Failed to pick contact");
            return;
        }
    }

    /**
     * Share subject is the BaseUrl string resource, and the text is the message passed in.
     */
    private void shareIt(String msg) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.BaseUrl));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Returns the response body, one "\n" per line read, or null when any step of the request
     * throws.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;

        @Override
        protected String doInBackground(String... params) {

            String urlParameters = params[1];
            DataOutputStream dStream;

            String key = getResources().getString(R.string.appkey);
            // Header value is the 32-character lowercase hex from md5 over the app key resource
            // joined with the device id.
            String authorization = md5(key + params[2]);

            try {

                URL url = new URL(params[0] + "ppob.php");


                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");

                httpConnection.setRequestProperty("Authorization", authorization);
                httpConnection.setDoOutput(true);

                dStream = new DataOutputStream(httpConnection.getOutputStream());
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
                // Stays null if an exception occurs above, and onPostExecute then reports a
                // connection error.
                hasil = sb.toString();


            } catch (Exception e) {
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks input until onPostExecute dismisses it.
            pdia = new ProgressDialog(bayarbpjs.this);
            pdia.setMessage("Mohon ditunggu...");
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before any return so the dialog never stays open.
            pdia.dismiss();
            if (s == null) {
                Toast.makeText(bayarbpjs.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:",s);
            JSONObject responseObj = null;
            try {
                responseObj = new JSONObject(s);
                // getString throws JSONException when "msg" or "status" is missing; that exception
                // is only printed below and the screen stays as it is.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");
                switch (status){
                    case "0":
                        // Any jenis other than "5" or "6" leaves the layout unchanged.
                        switch (jenis) {
                            case "5":
                                LinearLayout paymentlayout1 = findViewById(R.id.viewinquirybpjs);
                                paymentlayout1.setVisibility(LinearLayout.INVISIBLE);
                                LinearLayout paymentlayout2 = findViewById(R.id.viewpaymentbpjs);
                                paymentlayout2.setVisibility(LinearLayout.VISIBLE);
                                // The server separates lines with '@'; "A@B" is shown as "A" and
                                // "B" on two lines.
                                txthasil.setText(msg.replace("@","\n"));

                                break;

                            case "6":
                                LinearLayout payLayout1 = findViewById(R.id.viewinquirybpjs);
                                payLayout1.setVisibility(LinearLayout.INVISIBLE);
                                LinearLayout payLayout2 = findViewById(R.id.viewpaymentbpjs);
                                payLayout2.setVisibility(LinearLayout.INVISIBLE);
                                LinearLayout payLayout3 = findViewById(R.id.viewhasilbpjs);
                                payLayout3.setVisibility(LinearLayout.VISIBLE);
                                // Clears the inquiry text once the payment result is shown.
                                txthasil.setText("");
                                txthasilbayar.setText(msg.replace("@","\n"));
                                break;
                        }

                        break;
                    case "1":
                    default:
                        AlertDialog.Builder oBox = new AlertDialog.Builder(bayarbpjs.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK", null);
                        oBox.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    // Random transaction id from 100 to 100000
    public static final Integer ambilidtrx() {
        Random rnd = new Random();
        // nextInt(99901) returns 0..99900, so adding 100 gives 100 for 0 and 100000 for 99900.
        int n = rnd.nextInt(99901) + 100;

        return n;
    }

    /**
     * Same encoding as in ValidasiOTP: 32 lowercase hex characters, zero-padded per byte, or ""
     * when MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String s = String.format("%2s", Integer.toHexString(bytes[i] & 0xff));
                sb.append(s.replace(' ', '0'));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }
}
