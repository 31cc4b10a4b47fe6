/*
 * Screen that checks a customer number and then buys a token of a chosen nominal. The user picks a
 * nominal from a grid and types the number or picks it from contacts. Each of the two request
 * buttons asks for a PIN in a dialog, then starts an AsyncTask that POSTs form parameters to a
 * script under the BaseUrl resource. The lookup (jenis "5") goes to ppob.php through
 * KirimTransaksi and, on status "0", swaps the inquiry panel for the payment panel. The purchase
 * goes to prosesbelitoken.php through KirimTransaksipulsa and shows the result panel, while tutup
 * resets the panels. Fields jenis, Notujuan, idtrx, PIN, paramtrx and msg are shared between the
 * click handlers and the task callbacks.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class belitokenpln extends AppCompatActivity {

    private EditText txtidpel;
    private Button btncektagihan,btnbayar,btntutup,btnshare;
    /**
     * jenis holds the request kind sent to the server and read again when a reply arrives: "5" for
     * the lookup, "6" for the purchase. awalpln is a prefix from the application object that is
     * joined to the chosen nominal to form the purchase product code.
     */
    private String jenis,idtrx,awalpln;
    private String Notujuan,DEVICE_ID,PIN,paramtrx,msg;
    private TextView txthasil,txthasilbayar;
    /**
     * Grid position last highlighted, or -1 before any tap; used to restore the old tile's colours
     * when another tile is tapped.
     */
    private int previousSelectedPosition = -1;
    private String myURL = null;
    /**
     * Index into produktoken of the chosen nominal; it stays -1 until a tile is tapped, and the
     * purchase button refuses to proceed while it is -1.
     */
    private int selecteditem = -1;
    /**
     * Nominals in grid order; the purchase code is awalpln followed by one of these, so position 2
     * with prefix P gives P100.
     */
    final String[] produktoken = {"20", "50", "100", "200","500","1000"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belitokenpln);
        // Base address for both requests; each task appends its script name directly, with no
        // separator added.
        myURL = getResources().getString(R.string.BaseUrl);

        // The application object is cast to GlobalVariable, so this cast throws a
        // ClassCastException unless that class is the app's Application.
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        awalpln = globalVariable.getKodeawalanPLN();


        // ANDROID_ID fills the uuid parameter and is also hashed into the Authorization header.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        txtidpel = findViewById(R.id.txt_idpel_token);
        txthasil = findViewById(R.id.txthasilcektoken);
        txthasilbayar = findViewById(R.id.txthasilbayartoken);

        GridView gridView = findViewById(R.id.gridviewTOKEN);
        Adapternominaltoken gridViewAdapter = new Adapternominaltoken(this, produktoken);
        gridView.setAdapter(gridViewAdapter);

        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Remembered for the purchase button; tapping the same tile again keeps the same
                // selection.
                selecteditem = position;

                CardView cw = (CardView) view;
                RelativeLayout lr = cw.findViewById(R.id.layback);
                lr.setBackgroundColor(Color.parseColor("#4CAF50"));
                TextView txkode=cw.findViewById(R.id.txtkodeproduktoken);
                txkode.setTextColor(Color.WHITE);

                CardView v = (CardView) gridView.getChildAt(previousSelectedPosition);
                // Only a different, earlier selection needs resetting; on the first tap or a
                // repeat tap of the same tile nothing is restored.
                if (previousSelectedPosition != -1 && previousSelectedPosition != position){
                    RelativeLayout lrx = v.findViewById(R.id.layback);
                    lrx.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    TextView txx=v.findViewById(R.id.txtkodeproduktoken);
                    txx.setTextColor(Color.BLACK);
                }

                previousSelectedPosition = position;
            }
        });

        btncektagihan = findViewById(R.id.btncektagihantoken);
        btnshare = findViewById(R.id.btnsharetoken);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the last parsed server message; msg is null until a reply has been
                // parsed.
                shareIt(msg);
            }
        });

        btntutup = findViewById(R.id.btntutuptoken);
        btntutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutup();
            }
        });

        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jenis = "5";//cek biaya dan info
                Notujuan = txtidpel.getText().toString();
                // A fresh random id is drawn before the PIN dialog opens, so cancelling and trying
                // again draws a new one.
                idtrx = String.valueOf(ambilidtrx());

                View mView = LayoutInflater.from(belitokenpln.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(belitokenpln.this);
                alertDialogBuilderUserInput
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int id) {

                                PIN = userInputDialogEditText.getText().toString();
                                // The body is a raw form string with no URL encoding, so the
                                // number and PIN are sent exactly as typed; idtrx appears twice,
                                // first empty and then with the drawn id.
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=" + "PLNPREPAID" + "&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN+"&jenis="+jenis+"&idtrx="+idtrx;
                                // Arguments are base URL, form body and device id, in the order
                                // doInBackground reads args[0], args[1] and args[2].
                                new belitokenpln.KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);

                            }
                        })
                        .setNegativeButton("No",null)
                        .show();

            }
        });

        btnbayar = findViewById(R.id.btnpaytoken);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the purchase needs a nominal; the lookup button has no such check.
                if (selecteditem == -1) {
                    Toast.makeText(belitokenpln.this, "Nominal belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                jenis = "6";//payment
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());

                View mView = LayoutInflater.from(belitokenpln.this).inflate(R.layout.layout_dialog, null);
                final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                String kode=produktoken[selecteditem];

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(belitokenpln.this);
                alertDialogBuilderUserInput
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(mView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int id) {
                                PIN = userInputDialogEditText.getText().toString();
                                // Product code is awalpln plus the nominal, where the lookup sends
                                // a fixed product code.
                                paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=" + awalpln+kode + "&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN+"&jenis="+jenis+"&idtrx="+idtrx;
                                // The purchase uses a different task and script than the lookup.
                                new belitokenpln.KirimTransaksipulsa().execute(myURL,paramtrx,DEVICE_ID);

                            }
                        })
                        .setNegativeButton("No",null)
                        .show();

            }
        });

        Button buttonkontak = findViewById(R.id.cmdkontaktoken);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The picked contact comes back through onActivityResult under
                // RESULT_PICK_CONTACT.
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
    }

    /**
     * Returns the screen to its starting state: only the inquiry panel visible, with both result
     * texts and the customer number cleared. selecteditem and the grid highlight are left
     * unchanged.
     */
    private void tutup(){

        LinearLayout inquirylayout = findViewById(R.id.viewinquiry_token);
        LinearLayout paymentlayout = findViewById(R.id.viewpaymenttoken);
        LinearLayout paymentlayout2 = findViewById(R.id.viewhasilbayartoken);

        inquirylayout.setVisibility(View.VISIBLE);
        paymentlayout.setVisibility(View.INVISIBLE);
        paymentlayout2.setVisibility(View.INVISIBLE);

        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");

    }

    private static final int RESULT_PICK_CONTACT = 1001;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // A cancelled pick goes to the else branch and only logs.
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed; a contact without a
                        // number leaves the field unchanged.
                        if (Integer.valueOf(hasPhone) == 1) {
                            Cursor numbers = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            // Each number overwrites the field, so for a contact with several
                            // numbers the last row returned wins.
                            while (numbers.moveToNext()) {
                                String number = numbers.getString(numbers.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Turns the +62 prefix into a leading 0 and drops dashes, so
                                // +62812-3456 becomes 08123456.
                                txtidpel.setText(number.replace("+62","0").replace("-",""));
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

    private void shareIt(String ts) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String subject=getResources().getString(R.string.app_name);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, ts);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));

    }

    /**
     * nextInt(99901) yields 0 to 99900, so adding 100 gives an id from 100 to 100000 inclusive;
     * ids are random, so repeats are possible.
     */
    public static final Integer ambilidtrx()
    {
        SecureRandom random = new SecureRandom();
        int id = random.nextInt(99901) + 100;
        return id;
    }

    /**
     * Returns the lowercase hex MD5 digest of s in the platform default charset: 32 characters for
     * the 16 digest bytes, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte to 0 to 255, and the loop pads to two
                // digits, so byte 0x0A becomes "0a" rather than "a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Background POST for the purchase, taking base URL, form body and device id. Its reply
     * handling only tells status "0" apart from every other status.
     */
    private class KirimTransaksipulsa extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;

        @Override
        protected String doInBackground(String... args) {
            String urlParameters = args[1];
            String lempar_appkey=getResources().getString(R.string.appkey);
            // The Authorization value is the MD5 hex of the appkey resource followed by the device
            // id.
            String key_pass=md5(lempar_appkey+args[2]);
            try {
                URL url=new URL(args[0]+"prosesbelitoken.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization",key_pass);
                httpConnection.setDoOutput(true);

                // The body is written before the reply is read; getInputStream then waits for the
                // server's response.
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null)
                {
                    // readLine strips line endings, so each line is rejoined with \n and a
                    // non-empty reply always ends in a newline.
                    sb.append(line + "\n");
                }
                br.close();
                // If any step above throws, hasil stays null and onPostExecute reports a
                // connection error.
                hasil=sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return  hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the request and dismissed first thing in
            // onPostExecute.
            pdia = new ProgressDialog(belitokenpln.this);
            pdia.setMessage("Mohon ditunggu...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            // request failed, tell the user
            if (result == null) {
                Toast.makeText(belitokenpln.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject responseObj = new JSONObject(result);
                // getString throws JSONException when msg or status is missing or the reply is not
                // JSON; that skips every UI update below and only prints the trace.
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");

                switch (status) {
                    // Success shows only the result panel with the message; any other status shows
                    // the message in a dialog and leaves the panels as they were.
                    case "0":
                        LinearLayout inquirylayout = findViewById(R.id.viewinquiry_token);
                        LinearLayout paymentlayout = findViewById(R.id.viewpaymenttoken);
                        LinearLayout paymentlayout2 = findViewById(R.id.viewhasilbayartoken);

                        inquirylayout.setVisibility(View.INVISIBLE);
                        paymentlayout.setVisibility(View.INVISIBLE);
                        paymentlayout2.setVisibility(View.VISIBLE);

                        txthasil.setText("");
                        txthasilbayar.setText(msg);

                        break;
                    default:
                        new AlertDialog.Builder(belitokenpln.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK",null)
                                .show();
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Background POST to ppob.php with the same arguments and header as the purchase task. Its
     * reply handling also depends on the jenis field.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;

        @Override
        protected String doInBackground(String... args) {
            String urlParameters = args[1];
            String lempar_appkey=getResources().getString(R.string.appkey);
            String key_pass=md5(lempar_appkey+args[2]);
            try {
                URL url=new URL(args[0]+"ppob.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization",key_pass);
                httpConnection.setDoOutput(true);

                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                br.close();
                hasil=sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return  hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(belitokenpln.this);
            pdia.setMessage("Mohon ditunggu...");
            // The user cannot dismiss this dialog, so the screen stays blocked until the reply or
            // an error arrives.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            // request failed, tell the user
            if (result == null) {
                Toast.makeText(belitokenpln.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            Log.v("resp:",result);

            try {
                JSONObject responseObj = new JSONObject(result);
                msg = responseObj.getString("msg");
                String status = responseObj.getString("status");


                switch (status) {
                    case "0":

                        // Branches on the shared jenis field as it is when the reply arrives, not
                        // as it was when the request was sent.
                        switch (jenis){
                            case "5":
                                LinearLayout inquirylayout = findViewById(R.id.viewinquiry_token);
                                LinearLayout paymentlayout = findViewById(R.id.viewpaymenttoken);

                                inquirylayout.setVisibility(View.INVISIBLE);
                                paymentlayout.setVisibility(View.VISIBLE);

                                // The server separates lines with @; the PLNPREPAIDINQ and RC:00
                                // texts are removed before display.
                                txthasil.setText(msg.replace("@","\n").replace("PLNPREPAIDINQ","").replace("RC:00","").trim());
                                break;
                            case "6":
                                LinearLayout inquirylayout1 = findViewById(R.id.viewinquiry_token);
                                LinearLayout paymentlayout1 = findViewById(R.id.viewpaymenttoken);
                                LinearLayout paymentlayout2 = findViewById(R.id.viewhasilbayartoken);

                                inquirylayout1.setVisibility(View.INVISIBLE);
                                paymentlayout1.setVisibility(View.INVISIBLE);
                                paymentlayout2.setVisibility(View.VISIBLE);

                                txthasil.setText("");
                                // Mirrors the purchase task's success path: result panel only,
                                // with the message shown there.
                                txthasilbayar.setText(msg);
                                break;
                                default:
                                    break;
                        }
                        break;
                    default:
                        new AlertDialog.Builder(belitokenpln.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK",null)
                                .show();
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
