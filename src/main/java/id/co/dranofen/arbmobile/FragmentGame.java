/*
 * Lets the user buy a game voucher. When the view is created it fetches the publisher list from
 * dtgame.php under the base URL, and picking a publisher fetches that publisher's products from
 * dtproduk.php into a second spinner. Publisher names and ids are kept in the parallel arrays
 * operatorgame and indexopr, and the parsed Produk objects are kept in produks in the same order
 * as the product spinner's rows. The buy button takes the selected product and the target number,
 * asks for a PIN in a confirmation dialog, and posts the purchase through KirimTransaksi. That
 * request is signed with the MD5 of the app key plus the device id. A contact picker can fill the
 * target field with a phone number.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGame extends Fragment {

    private String myURL;
    /**
     * Publisher names shown in the publisher spinner, upper-cased by displayoperatorgame; index i
     * names the same publisher as indexopr[i].
     */
    private String[] operatorgame;
    private View Fview;

    /**
     * Product code of the row chosen when the buy button was pressed; it goes into the transaction
     * parameters.
     */
    private String KodeProduk;
    /**
     * Target number as typed, or as filled from a picked contact, captured when the buy button is
     * pressed.
     */
    private String Notujuan;
    private String DEVICE_ID;
    private String PIN;
    private String paramtrx;
    private String ProdukInfo;
    private String Idtrx;
    /**
     * Base URL for purchases; KirimTransaksi appends prosesbelipulsa.php to it.
     */
    private String myURLTrx = null;
    private EditText txtpin,txttujuan;
    /**
     * Products of the current publisher, in the same order as the product spinner's rows, so a
     * spinner position indexes this list directly. It is cleared on every publisher change and
     * refilled by displayproduk.
     */
    private ArrayList<Produk> produks;
    /**
     * Publisher ids, position-aligned with the publisher spinner; the listener uses them to build
     * the product request.
     */
    private String[] indexopr;

    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    private static final int RESULT_PICK_CONTACT =1001;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Placeholder rows shown until the server lists arrive.
        String[] operatorgamex = {"Pilih Publisher"};
        String[] produkgame = {"Pilih Voucher"};
        // Sized to one entry to match the single placeholder row, so a selection event at position
        // 0 finds an id. The "-1" marks that no publisher is chosen yet.
        indexopr = new String[1];
        indexopr[0]="-1";
        produks = new ArrayList<Produk>();
        myURL = getResources().getString(R.string.BaseUrl);
        myURLTrx = getResources().getString(R.string.BaseUrl);
        Fview = inflater.inflate(R.layout.layout_beligame, container, false);
        // Runs asynchronously; GrabURL_OPR_GAME replaces the placeholder adapter through
        // displayoperatorgame when the response arrives.
        new GrabURL_OPR_GAME().execute(myURL+"dtgame.php");
        final ArrayAdapter<String> tempadx = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, operatorgamex);
        final Spinner spoperatorgame = Fview.findViewById(R.id.spinner_operator_game);
        spoperatorgame.setAdapter(tempadx);

        final ArrayAdapter<String> tempad_produk_game = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, produkgame);
        final Spinner spproduk_game = Fview.findViewById(R.id.spinnerProduk_game);
        spproduk_game.setAdapter(tempad_produk_game);

        spoperatorgame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The product spinner is put back on its placeholder and produks is emptied before
                // the new fetch, so the buy button refuses a purchase until the new products have
                // loaded.
                spproduk_game.setAdapter(tempad_produk_game);
                produks.clear();

                if(indexopr[position] != "-1"){
                    // Builds a URL such as dtproduk.php?idoperator=12; GrabURL hands the response
                    // to displayproduk.
                    FgrabURL(myURL+"dtproduk.php?idoperator="+indexopr[position]);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button button = Fview.findViewById(R.id.cmdbeli_game);
        txttujuan = Fview.findViewById(R.id.txt_tujuan_game);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // produks is empty before any product list has loaded, for example right after a
                // publisher change.
                if (produks.isEmpty()) {
                    Toast.makeText(getActivity(), "Produk belum dipilih", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    final Spinner spproduk_game = Fview.findViewById(R.id.spinnerProduk_game);
                    // The spinner position is used directly as the list index; this relies on
                    // displayproduk building the spinner labels and produks from the same array in
                    // the same order.
                    Produk fproduk = produks.get(spproduk_game.getSelectedItemPosition());
                    KodeProduk = fproduk.getKodeProduk();
                    Notujuan = txttujuan.getText().toString();
                    View mView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = mView.findViewById(R.id.txtpindialog);

                    new AlertDialog.Builder(getContext())
                            .setTitle("Konfirmasi")
                            .setMessage(fproduk.getNamaProduk()+"\n"
                                    +txttujuan.getText()+"\n"
                                    +"Rp."+fproduk.getHarga()+"\n")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setView(mView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // PIN, device id and form body are built only when Yes is
                                    // pressed. The target and PIN are URI-encoded, the product
                                    // code and device id are sent as they are, and idtrx is always
                                    // empty.
                                    PIN = userInputDialogEditText.getText().toString();
                                    DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    paramtrx = "uuid="+DEVICE_ID+"&kodeproduk="+KodeProduk+"&tujuan="+Uri.encode(Notujuan)+"&idtrx="+""+"&pin="+Uri.encode(PIN) ;
                                    // Arguments: [0] the base URL, [1] the form body, [2] the
                                    // device id, which KirimTransaksi uses for the Authorization
                                    // header.
                                    new KirimTransaksi().execute(myURLTrx,paramtrx,DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        Button buttonkontak = Fview.findViewById(R.id.cmdkontak_game);
        buttonkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system contact picker; the chosen contact comes back to
                // onActivityResult under RESULT_PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent,RESULT_PICK_CONTACT);
            }
        });
        return Fview;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than OK, such as a cancelled pick, is only logged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c = getContext().getContentResolver().query(contactData, null, null, null, null);
                    // The first row of the cursor is the picked contact; its _ID is used to look
                    // up its phone rows.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // Phone rows are queried only when the contact's HAS_PHONE_NUMBER column
                        // reads 1.
                        if (Integer.valueOf(hasPhone) == 1) {
                            Cursor phones = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Each phone row overwrites the target field, so when a contact has
                            // several numbers the last one read is kept.
                            while (phones.moveToNext()) {
                                String number = phones.getString(phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Replaces a leading "+62" with "0", e.g. "+628123456" becomes
                                // "08123456"; other numbers pass through unchanged.
                                String txt = number.replace("+62","0");
                                EditText txttujuan = Fview.findViewById(R.id.txt_tujuan_game);
                                txttujuan.setText(txt);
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

    /**
     * Starts an asynchronous product fetch for the given URL; the result arrives later in
     * displayproduk.
     */
    public void FgrabURL(String url) {
        new GrabURL().execute(url);
    }

    /**
     * Expects a body of the form {"data":[{...,"namaproduk":...},...]}. Each element gives an
     * upper-cased spinner label and a Produk built by Gson from the same object. If parsing fails
     * partway, produks holds only the entries added before the failure and the spinner keeps its
     * previous adapter.
     */
    private void displayproduk(String response) {
        produks.clear();
        try {
            Gson gson = new Gson();
            JSONArray dataArray = new JSONObject(response).getJSONArray("data");
            String[] produk_array = new String[dataArray.length()];
            for (int i = 0; i < dataArray.length(); i++) {
                produk_array[i] = dataArray.getJSONObject(i).getString("namaproduk").toUpperCase();
                Produk fproduk = gson.fromJson(dataArray.getJSONObject(i).toString(), Produk.class);
                produks.add(fproduk);
            }

            final Spinner spproduk = Fview.findViewById(R.id.spinnerProduk_game);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, produk_array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spproduk.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces both publisher arrays with ones sized to the response and rebuilds the spinner from
     * the names. Ids are upper-cased as well, so they are sent upper-cased in the product URL. On
     * a JSON error the arrays may already be replaced while the spinner still shows the old rows.
     */
    private void displayoperatorgame(String response) {
        try {
            JSONArray dataArray = new JSONObject(response).getJSONArray("data");
            operatorgame = new String[dataArray.length()];
            indexopr = new String[dataArray.length()];

            for (int i = 0; i < dataArray.length(); i++) {
                operatorgame[i] = dataArray.getJSONObject(i).getString("namaoperator").toUpperCase();
                indexopr[i] = dataArray.getJSONObject(i).getString("idoperator").toUpperCase();
            }
            final ArrayAdapter<String> tempad = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, operatorgame);
            final Spinner spoperatorgame = Fview.findViewById(R.id.spinner_operator_game);
            spoperatorgame.setAdapter(tempad);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters when MD5 is available. If the algorithm is missing, the result is an empty
     * string.
     */
    public static final String md5(final String s) {
        String digest = "";
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(s.getBytes());
            final byte[] bytes = digester.digest();
            final StringBuilder hex = new StringBuilder();
            for (final byte b : bytes) {
                // Masking with 0xFF makes negative bytes positive, so -1 gives "ff" rather than
                // "ffffffff". The loop below pads single digits, turning 10 into "0a".
                String h = Integer.toHexString(b & 0xFF);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hex.append(h);
            }
            digest = hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Fetches a product list with a plain GET on a background thread. On success the body goes to
     * displayproduk; on any exception the error flag is set and the message is shown as a toast.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        private final static int REGISTRATION_TIMEOUT = 3 * 1000;
        private final static int WAIT_TIMEOUT = 30 * 1000;
        private String content = null;
        private boolean error = false;

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            try {
                URL aURL = new URL(urls[0]);
                HttpURLConnection httpConnection = (HttpURLConnection) aURL.openConnection();
                httpConnection.connect();
                httpConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is re-terminated with a newline, so the body ends with one; the
                    // JSON parser ignores that trailing whitespace.
                    sb.append(line + '\n');
                }
                br.close();
                // content is read back in onPostExecute, where error decides whether it is shown
                // as a toast or parsed as data.
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        /**
         * Runs instead of onPostExecute if the task is cancelled; it shows the same message as a
         * connection failure.
         */
        protected void onCancelled() {
            Toast toast = Toast.makeText(getActivity(), "Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }

        protected void onPostExecute(String content) {
            if (error) {
                Toast toast = Toast.makeText(getActivity(), content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displayproduk(content);
            }
        }
    }

    /**
     * Same GET-and-read logic as GrabURL, but the body goes to displayoperatorgame. Its
     * onPostExecute returns early once the fragment has lost its context.
     */
    private class GrabURL_OPR_GAME extends AsyncTask<String, Void, String> {
        private final static int REGISTRATION_TIMEOUT = 3 * 1000;
        private final static int WAIT_TIMEOUT = 30 * 1000;
        private String content = null;
        private boolean error = false;

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            try {
                URL aURL = new URL(urls[0]);
                HttpURLConnection httpConnection = (HttpURLConnection) aURL.openConnection();
                httpConnection.connect();
                httpConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + '\n');
                }
                br.close();
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        protected void onCancelled() {
            Toast toast = Toast.makeText(getActivity(), "Error connecting to Server", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }

        protected void onPostExecute(String content) {
            if (getContext() == null) return; // screen left meanwhile
            if (error) {
                Toast toast = Toast.makeText(getActivity(), content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displayoperatorgame(content);

            }
        }
    }

    /**
     * Posts the purchase form to prosesbelipulsa.php. A progress dialog is shown on the UI thread
     * before the request and dismissed afterwards, then the server's "msg" field is shown as a
     * toast.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;
        private String FNotujuan;
        private String Fkodeproduk;
        private String Fpin;

        protected String doInBackground(String... params) {
            String urlParameters = params[1];
            // The Authorization value is md5(appkey + deviceId), so it changes with the device id
            // passed as params[2].
            String key = getResources().getString(R.string.appkey);
            String authorization = md5(key+ params[2]);
            try {
                URL url = new URL(params[0]+"prosesbelipulsa.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Authorization",authorization);
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                // writeBytes keeps only the low byte of each character; the URI-encoded target and
                // PIN are plain ASCII after encoding.
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line+"\n");
                }
                br.close();
                hasil = sb.toString();
            }catch (Exception e){
                e.printStackTrace();
            }
            // hasil stays null when any step throws, and onPostExecute reports that as a
            // connection error.
            return hasil;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(getActivity());
            pdia.setMessage("Mohon ditunggu...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String s) {
            if (getContext() == null) return; // screen left meanwhile: its dialogs went with it
            pdia.dismiss();
            if (s == null) {
                Toast.makeText(getActivity(), "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The response must be a JSON object with a "msg" string. Without one, the error
                // is only logged and the user sees nothing beyond the dismissed dialog.
                String msg = new JSONObject(s).getString("msg");
                Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                toast.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
