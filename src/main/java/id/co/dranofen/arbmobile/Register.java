/*
 * Collects name, address, phone and PIN from a form and posts them with the device's Android ID to
 * reg1.php under the BaseUrl resource. A registration starts only when each field is non-empty and
 * the PIN is not 1234. The click handler keeps the running DaftarMember task in Fdaftar until
 * onPostExecute or onCancelled clears it, so only one request runs at a time. The task reads a
 * JSON reply in which status "0" means success. On success it stores islogin=true in the shared
 * mylogin preferences, which SplashScreen reads at start-up, and opens MainActivity.
 */
package id.co.dranofen.arbmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import java.net.URLEncoder;

import org.json.JSONObject;

public class Register extends AppCompatActivity {

    /**
     * SplashScreen uses the same preference file name, so the islogin flag written here is the one
     * it reads.
     */
    public static final String MyPREFERENCES = "mylogin" ;
    private EditText txtnama,txtalamat,txtnohp,txtpin;
    private String DEVICE_ID;
    private Button Fbutton;
    private String myURL = null;
    private DaftarMember Fdaftar = null;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Android ID identifies the device to the server as the uuid parameter and is sent
        // without URL-encoding.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Every request appends its script name to this base address, for example reg1.php.
        myURL = getResources().getString(R.string.BaseUrl);
        txtnama = findViewById(R.id.txtnama_reg);
        txtalamat = findViewById(R.id.txtalamat_reg);
        txtnohp = findViewById(R.id.txtnohpreg);
        txtpin = findViewById(R.id.txtpin_reg);
        Fbutton = findViewById(R.id.cmddaftar);
        Fbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Fdaftar != null) return;   // a registration is still running
                String nama = txtnama.getText().toString();
                String alamat = txtalamat.getText().toString();
                String nohp = txtnohp.getText().toString();
                String pin = txtpin.getText().toString();
                // These location values are always empty here, and DaftarMember stores them but
                // never sends them.
                String Slang = "";
                String Slat = "";
                // Fields are checked in the order name, address, phone, PIN, and only the first
                // empty one is reported. Inputs are not trimmed, so a field of spaces passes.
                if(nama.length()>0) {
                    if (alamat.length() > 0) {
                        if (nohp.length() > 0) {
                            if (pin.length() > 0) {
                                // A PIN of exactly 1234 is refused, and any other non-empty PIN
                                // starts the request.
                                if (pin.equals("1234") == false) {
                                    Fdaftar = new DaftarMember(nama, alamat, nohp, pin, Slang, Slat);
                                    // params[0] is the base URL and params[1] the device ID,
                                    // matching how doInBackground reads them.
                                    Fdaftar.execute(myURL, DEVICE_ID);
                                }else{
                                    toast = Toast.makeText(Register.this, "PIN tidak boleh 1234", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }else{
                                toast = Toast.makeText(Register.this, "PIN harus diisi", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }else{
                            toast = Toast.makeText(Register.this, "Nomor HP harus diisi", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }else{
                        toast = Toast.makeText(Register.this, "Alamat belum diisi", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }else{
                    toast = Toast.makeText(Register.this, "Nama harus diisi", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /**
     * Runs one registration request. onPreExecute shows a dialog on the UI thread, doInBackground
     * posts and parses on a worker thread and returns null, false or true, and onPostExecute turns
     * that result into a toast or navigation.
     */
    public class DaftarMember extends AsyncTask<String, String, Boolean> {
        private String statuslogin = null;
        private String content;
        private Boolean bolStatus;
        private ProgressDialog pdia;
        JSONObject responseObj = null;
        Toast toast;
        private String msg;
        private final String nama;
        private final String alamat;
        private final String hp;
        private final String pin;
        private final String lang;
        private final String lat;

        /**
         * Values are captured at click time, so later edits to the form do not change a running
         * request.
         */
        DaftarMember(String xnama,String xalamat,String xhp,String xpin,String xlang,String xlat){
            nama = xnama;
            alamat = xalamat;
            hp = xhp;
            pin = xpin;
            lang = xlang;
            lat = xlat;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // bolStatus stays null if anything throws before the reply is read, and onPostExecute
            // reports that as a connection error.
            try{
                // Each user field is URL-encoded as UTF-8. For example, an address "Jl. A & B"
                // goes out as Jl.+A+%26+B, so the ampersand cannot split the body into extra
                // parameters.
                String urlParameters = "uuid="+params[1]+"&nama="+URLEncoder.encode(nama, "UTF-8")+"&alamat="+URLEncoder.encode(alamat, "UTF-8")+"&hp="+URLEncoder.encode(hp, "UTF-8")+"&pin="+URLEncoder.encode(pin, "UTF-8");
                URL url = new URL(params[0]+"reg1.php");
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();
                BufferedReader br = new BufferedReader(new InputStreamReader( (httpConnection.getInputStream())));
                String output;
                StringBuilder sb= new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }
                br.close();

                content = sb.toString();
                Log.v("respons",content);
                // From this point the result is false rather than null. A reply that is not valid
                // JSON, or lacks status or msg, therefore ends as a failure toast.
                bolStatus = false;
                responseObj = new JSONObject(content);
                statuslogin = responseObj.getString("status");
                msg = responseObj.getString("msg");
                // Status "0" means success and "1" means failure; any other value leaves the
                // result false.
                switch (statuslogin){
                    case "1":
                        bolStatus = false;
                        break;
                    case "0":
                        bolStatus = true;
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();
                // When parsing fails, the failure toast shows the raw reply text instead of a
                // server message.
                msg = content;
            }
            return bolStatus;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pdia = new ProgressDialog(Register.this);
            pdia.setMessage("Proses Register...");
            pdia.show();
        }
        protected void onPostExecute(Boolean success){
            // Clearing the field lets the button start another registration.
            Fdaftar = null;
            pdia.dismiss();
            // A null result means the request failed before any reply was parsed.
            if (success == null) { Toast.makeText(Register.this, "Error connecting to Server", Toast.LENGTH_LONG).show(); return; }
            if (Boolean.TRUE.equals(success)) {
                SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("islogin", "true");
                // commit writes synchronously before MainActivity starts, so the flag is stored by
                // the time other screens read it.
                editor.commit();
                toast = Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT);
                toast.show();
                Intent xintent = new Intent(Register.this, MainActivity.class);
                startActivity(xintent);
            }else{
                toast = Toast.makeText(Register.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        /**
         * Clears Fdaftar and dismisses the dialog so a cancelled task does not block further
         * clicks.
         */
        protected void onCancelled(){
            Fdaftar = null;
            pdia.dismiss();
        }
    }
}
