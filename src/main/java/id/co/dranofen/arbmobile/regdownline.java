/*
 * Registers a new downline. The form's name, address, phone and markup are checked and confirmed
 * in a dialog, then DaftarDownline posts them with the device's ANDROID_ID to regdownline.php. The
 * server's JSON reply gives a status, where "0" counts as success, and a message that is shown in
 * an info dialog either way. On success the name, address and phone fields are cleared; the markup
 * field keeps its text.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class regdownline extends AppCompatActivity {
    private String myURL = null;
    private EditText txtnama, txtalamat, txthp, txtmarkup;
    /**
     * Snapshot of the form taken on each button press; the task gets its own copies through its
     * constructor.
     */
    private String nama, alamat, hp, markup;
    private Button btnreg;
    private String DEVICE_ID;
    private String param;
    Toast toast;
    /**
     * Holds the running registration task: set when the user confirms, reset to null when it
     * finishes or is cancelled.
     */
    private DaftarDownline Fdaftar = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regdownline);

        txtnama = findViewById(R.id.txtnama_reg_dl);
        txtalamat = findViewById(R.id.txtalamat_reg_dl);
        txthp = findViewById(R.id.txtnohpreg_dl);
        txtmarkup = findViewById(R.id.txtmarkup_dl);

        myURL = getResources().getString(R.string.BaseUrl);
        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        btnreg = findViewById(R.id.cmddaftar_dl);
        btnreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nama = txtnama.getText().toString();
                alamat = txtalamat.getText().toString();
                hp = txthp.getText().toString();
                markup = txtmarkup.getText().toString();

                // Fields are checked in the order name, address, phone, and only the first empty
                // one is reported. Markup may be empty, and a field holding only spaces counts as
                // filled.
                if (nama.length()>0){
                    if (alamat.length()>0){
                        if (hp.length()>0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(regdownline.this)
                                    .setTitle("Konfirmasi")
                                    .setIcon(R.drawable.ic_info_black_48dp)
                                    .setMessage("Apakah data sudah benar??")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Sends the values read at the button press, so edits
                                            // made while the dialog is open are not included.
                                            Fdaftar = new DaftarDownline(nama,alamat,hp,markup);
                                            Fdaftar.execute(myURL, DEVICE_ID);
                                        }
                                    })
                                    .setNegativeButton("No", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }else{
                            toast = Toast.makeText(regdownline.this, "Nomor HP harus diisi", Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }else{
                        toast = Toast.makeText(regdownline.this, "Alamat belum diisi", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }else{
                    toast = Toast.makeText(regdownline.this, "Nama harus diisi", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

    }

    /**
     * Clears the three required fields after a successful registration; the markup field is left
     * as typed.
     */
    public void clearinput(){
        txthp.setText("");
        txtnama.setText("");
        txtalamat.setText("");
    }


    /**
     * Posts the registration form and returns true only when the server replies with status "0";
     * msg carries the text for the result dialog.
     */
    public class DaftarDownline extends AsyncTask<String, String, Boolean> {
        private ProgressDialog pdia;
        private String content;
        private String msg;
        private Boolean bolStatus;
        private String statuslogin = null;
        JSONObject responseObj = null;
        /**
         * Final copies taken at construction, so the background thread never reads the activity's
         * fields.
         */
        private final String nama, alamat, hp, markup;


        DaftarDownline(String xnama, String xalamat, String xhp, String sMarkup) {
            nama = xnama;
            alamat = xalamat;
            hp = xhp;
            markup = sMarkup;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String baseurl = params[0];
            // Each user value is URL-encoded, which also keeps the body ASCII for writeBytes; the
            // device id goes in as is.
            String urlParameters = "uuid=" + params[1] + "&nama=" + Uri.encode(nama) + "&alamat=" + Uri.encode(alamat)
                    + "&hp=" + Uri.encode(hp) + "&markup=" + Uri.encode(markup);
            // Starts false so that any failure before the status check, and any status other than
            // "0", returns false.
            bolStatus = false;
            try {
                String urlpath = baseurl + "regdownline.php";
                URL url = new URL(urlpath);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);

                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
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
                content = sb.toString();
                Log.v("respons", content);
                bolStatus = false;
                responseObj = new JSONObject(content);
                statuslogin = responseObj.getString("status");
                // A reply missing "status" or "msg", or one that is not JSON, throws into the
                // catch block, which replaces msg with the fallback text.
                msg = responseObj.getString("msg");

                // "0" means the registration succeeded
                switch (statuslogin) {
                    case "0":
                        bolStatus = true;
                        break;
                    case "1":
                        bolStatus = false;
                        break;
                    // Unknown status values leave the result false, the same as "1".
                    default:

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = "Registrasi Gagal";
            }
            // Never null, since bolStatus is set to false before the try block, so onPostExecute
            // can unbox it.
            return bolStatus;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(regdownline.this);
            pdia.setTitle("Mohon Tunggu");
            // Not cancelable, so the user cannot dismiss the dialog and act again while the
            // request is running.
            pdia.setCancelable(false);
            pdia.setMessage("Proses Registrasi Downline...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Fdaftar = null;
            pdia.dismiss();
            // On failure the form keeps its text so the user can correct it and retry.
            if (success) {
                clearinput();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(regdownline.this)
                    .setTitle("Info")
                    .setIcon(R.drawable.ic_info_black_48dp)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

        @Override
        protected void onCancelled() {
            // Clears the task reference and the dialog on cancellation, because onPostExecute does
            // not run then.
            Fdaftar = null;
            pdia.dismiss();
        }
    }
}
