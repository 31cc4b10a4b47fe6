/*
 * Lets the user buy phone credit: a destination number is typed or picked from contacts, a
 * denomination is chosen from a grid, and the price for that pair is fetched and shown. Choosing a
 * grid cell starts CekHargpulsa, which posts to the price endpoint and hands the reply to
 * displayhargapulsa. The buy button needs both a number and a chosen cell. It then asks for a PIN
 * in a dialog and starts KirimTransaksi, which posts the order with an Authorization header built
 * by md5 and shows the server's message. selecteditem and previousSelectedPosition are shared by
 * the grid listener and the buy button, and the base URL and device id are read in onCreateView
 * before either can run.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPulsa extends Fragment {
    /**
     * Adapter position of the cell currently highlighted; -1 means none has been chosen yet, which
     * the buy button treats as no denomination selected.
     */
    private int previousSelectedPosition = -1;
    /**
     * Position last clicked in the grid; it indexes nominalpulsa for both the price check and the
     * purchase.
     */
    private int selecteditem;
    private View Fview;
    private String Notujuan, Idtrx, DEVICE_ID, PIN, nominal, paramtrx;
    private TextView txtharga;
    private String myURL = null;
    private EditText txttujuan;
    /**
     * Denominations in grid order, sent unchanged as the nominal parameter; clicking position 6
     * sends "50".
     */
    final String[] nominalpulsa = {"5", "10", "15", "20", "25", "30", "50", "60", "100"};
    /**
     * Request code that onActivityResult matches to recognise the contact picker's reply.
     */
    private static final int RESULT_PICK_CONTACT = 1001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Fview = inflater.inflate(R.layout.layoutpulsaregular, container, false);
        Button xbutton = Fview.findViewById(R.id.cmdbeli_pulsa_tanpakodex);
        txttujuan = Fview.findViewById(R.id.txt_tujuan_pulsa);

        // Base URL that each task appends its endpoint file name to, for example base +
        // "cekhargadenom.php".
        myURL = getResources().getString(R.string.BaseUrl);
        // Device id sent as uuid with every request, and in KirimTransaksi also hashed into the
        // Authorization header.
        DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        final GridView gridView = Fview.findViewById(R.id.gridview_nominalpulsa);
        Adapternominalpulsa adapternominalpulsa = new Adapternominalpulsa(getActivity(), nominalpulsa);
        gridView.setAdapter(adapternominalpulsa);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Notujuan = txttujuan.getText().toString();

                // A cell can only be selected once a number is entered, because the price check
                // needs the destination.
                if (Notujuan.length() == 0) {
                    Toast
                            toast
                            = Toast
                            .makeText(getActivity(),
                                    "No Tujuan belum diisi",
                                    Toast.LENGTH_LONG);

                    toast.show();

                } else {
                    selecteditem = position;
                    CardView cw = (CardView) view;
                    RelativeLayout lr = cw.findViewById(R.id.laypulsa);
                    lr.setBackgroundColor(Color.parseColor("#4CAF50"));
                    TextView txtnominal_pulsa = cw.findViewById(R.id.txtnominal_pulsa);
                    txtnominal_pulsa.setTextColor(Color.WHITE);
                    // getChildAt takes an index among the visible children, not an adapter
                    // position, so the first visible position is subtracted: with position 3 first
                    // on screen, previous position 5 is child 2. A cell scrolled off screen yields
                    // null and is left as it is.
                    CardView previousSelectedView = (CardView) gridView
                            .getChildAt(previousSelectedPosition - gridView.getFirstVisiblePosition());
                    // The -1 check keeps the very first selection from resetting any other cell.
                    if (previousSelectedPosition != -1 && previousSelectedView != null) {

                        RelativeLayout lrx = previousSelectedView.findViewById(R.id.laypulsa);
                        lrx.setBackgroundColor(Color.parseColor("#E0E0E0"));
                        TextView txtpulsa_x = previousSelectedView.findViewById(R.id.txtnominal_pulsa);
                        txtpulsa_x.setTextColor(Color.BLACK);

                    }
                    // Recorded only after the old cell is reset, so the next click can unhighlight
                    // this one.
                    previousSelectedPosition = position;
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txttujuan.getWindowToken(), 0);
                    txtharga = Fview.findViewById(R.id.txthargapularegular);
                    // Set to a dash first so an earlier denomination's price is not shown while
                    // the new request runs; it stays a dash if the reply cannot be parsed.
                    txtharga.setText("-");
                    CekHargpulsa cek = new CekHargpulsa();
                    // Arguments are positional: base URL, uuid, destination, nominal, matching
                    // urls[0] to urls[3] in CekHargpulsa.
                    cek.execute(myURL, DEVICE_ID, txttujuan.getText().toString(), nominalpulsa[selecteditem]);
                }
            }
        });

        xbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Notujuan = txttujuan.getText().toString();
                // With no highlighted cell the nominal is empty, and the check below shows a toast
                // instead of starting a purchase.
                nominal = previousSelectedPosition == -1 ? "" : nominalpulsa[selecteditem];
                if (Notujuan.length() == 0) {
                    Toast
                            toast
                            = Toast
                            .makeText(getActivity(),
                                    "No tujuan belum diisi",
                                    Toast.LENGTH_LONG);

                    toast.show();

                } else {
                    if (nominal.length() == 0) {
                        Toast
                                toast
                                = Toast
                                .makeText(getActivity(),
                                        "Nominal belum dipilih",
                                        Toast.LENGTH_LONG);

                        toast.show();
                    } else {
                        try {

                            View mView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog, null);
                            final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);
                            // Captured as final when the dialog is built, so the listener sends
                            // the denomination named in the confirmation message.
                            final String kode = nominalpulsa[selecteditem];
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Konfirmasi")
                                    .setMessage("No HP:" + Notujuan + " Denom:" + kode)
                                    .setIcon(R.drawable.ic_info_black_48dp)
                                    .setView(mView)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The PIN is read only when Yes is pressed, so the
                                            // text typed at that moment is what gets sent.
                                            PIN = userInputDialogEditText.getText().toString();
                                            DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                            // The body is fully URL-encoded here and
                                            // KirimTransaksi writes it unchanged; a PIN such as
                                            // "12&3" goes out as "12%263" and stays inside the pin
                                            // field.
                                            paramtrx = "uuid=" + encodeParam(DEVICE_ID) + "&nominal=" + encodeParam(kode) + "&tujuan=" + encodeParam(Notujuan) + "&pin=" + encodeParam(PIN);
                                            KirimTransaksi taskx = new KirimTransaksi();
                                            // The raw device id is passed separately as params[2]
                                            // because KirimTransaksi hashes it into the
                                            // Authorization header.
                                            taskx.execute(myURL, paramtrx, DEVICE_ID);
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        Button buttonkontak = Fview.findViewById(R.id.cmdkontak_pulsa_x);

        buttonkontak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system contact picker; the chosen contact comes back through
                // onActivityResult with RESULT_PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
        return Fview;
    }

    /**
     * Returns true only when there is an active network and it reports itself connected; no active
     * network gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker gives a non-OK result, which is only logged and leaves the
        // destination field untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c = getContext().getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed, so "1" means the
                        // contact has numbers to query.
                        if (Integer.valueOf(hasPhone) == 1) {
                            // Phone numbers are stored in a separate table, so they are queried by
                            // the contact's _ID.
                            Cursor numbers = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            while (numbers.moveToNext()) {
                                String no = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Turns the international prefix into the local one and drops
                                // dashes: "+62812-345" becomes "0812345".
                                String notched = no.replace("+62", "0").replace("-", "");
                                EditText txttujuan = Fview.findViewById(R.id.txt_tujuan_pulsa);
                                // Each number of the contact overwrites the field, so when a
                                // contact has several numbers the last one returned is kept.
                                txttujuan.setText(notched);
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
     * String.valueOf turns null into the text "null" before encoding; every Java platform must
     * support UTF-8, so the catch is not expected to fire.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the MD5 digest of the string's bytes in the default charset as 32 lowercase hex
     * digits, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        final String algorithm = "MD5";
        String hash = "";
        try {
            final MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
            digest.update(toEncrypt.getBytes());
            final byte[] messageDigest = digest.digest();
            final StringBuilder hexString = new StringBuilder();
            for (final byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff" rather
                // than a sign-extended value; a byte of 10 gives "a", which the loop pads to "0a"
                // to keep two digits per byte.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            hash = hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        return hash;
    }

    /**
     * Fetches the price for one destination and denomination and shows it, or shows a toast with
     * an error message if the request fails.
     */
    public class CekHargpulsa extends AsyncTask<String, String, String> {
        private ProgressDialog pdia;
        private String content = null;
        /**
         * Set on the background thread and read in onPostExecute, which runs after doInBackground
         * returns, to choose between the toast and the display.
         */
        private boolean error = false;
        JSONObject responseObj = null;

        protected String doInBackground(String... urls) {
            String urlx = urls[0] + "cekhargadenom.php";
            // Each value is encoded on its own so characters such as & or spaces in the
            // destination stay inside their own field.
            String urlParameters = "uuid=" + encodeParam(urls[1]) + "&tujuan=" + encodeParam(urls[2]) + "&nominal=" + encodeParam(urls[3]);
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
                    // readLine strips line breaks, so one is added back after each line; the JSON
                    // parser ignores the trailing newline.
                    sb.append(line + "\n");

                }
                br.close();

                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                // On failure content holds this message instead of a body, and onPostExecute shows
                // it as a toast.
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
                displayhargapulsa(content);

            }
        }

    }

    /**
     * Sends a purchase: params[0] is the base URL, params[1] an already encoded form body, and
     * params[2] the device id for the Authorization header.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil, Fpin, Fkodeproduk, FNotujuan, msg;

        protected String doInBackground(String... params) {

            String urlx = params[0] + "prosesbelipulsatanpakode.php";
            String urlParameters = params[1];
            String key = getResources().getString(R.string.appkey);
            // The header value is the MD5 hex of the app key string followed by the device id.
            String authorization = md5(key + params[2]);
            try {
                URL url = new URL(urlx);

                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization", authorization);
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
                // On any failure hasil is left null and returned unchanged, so onPostExecute
                // receives null.
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(getActivity());
            pdia.setMessage("Mohon ditunggu...");
            // Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
            pdia.setCancelable(false);
            pdia.show();

        }

        protected void onPostExecute(String result) {
            if (getContext() == null) return; // screen left meanwhile: its dialogs went with it
            pdia.dismiss();

            try {
                JSONObject responseObj = new JSONObject(result);
                msg = responseObj.getString("msg");
                // Both keys are read before the dialog is built so the OKE listener can use
                // status.
                final String status = responseObj.getString("status");

                new AlertDialog.Builder(getContext())
                        .setTitle("INFO")
                        .setMessage(msg)
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setPositiveButton("OKE", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Only status "0" clears the destination field; any other status
                                // leaves the number in place for another try.
                                if (status.equals("0")) {
                                    txttujuan.setText("");
                                }
                            }
                        })

                        .show();

            } catch (JSONException e) {
                // A reply that is not valid JSON, or that lacks msg or status, is only logged and
                // no dialog is shown.
                e.printStackTrace();
            } catch (Exception e) {
                // tampilkan dialog koneksi bermasalah
                new AlertDialog.Builder(getContext())
                        .setTitle("Koneksi Error")
                        .setMessage("Periksa kembali koneksi internet anda. pastikan mobile data aktif atau gunakan Wifi")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Failures other than JSON errors end in this connection dialog, whose
                            // OK button only closes it.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }

        }
    }

    /**
     * Parses the price reply and writes its harga value into the price field; on any parse failure
     * the field keeps the dash set when the cell was chosen.
     */
    private void displayhargapulsa(String response) {
        try {
            String harga = "";
            Log.v("ResponsData:", response);
            JSONObject jsonObj = new JSONObject(response);
            harga = jsonObj.getString("harga");
            txtharga = Fview.findViewById(R.id.txthargapularegular);
            txtharga.setText(harga);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
