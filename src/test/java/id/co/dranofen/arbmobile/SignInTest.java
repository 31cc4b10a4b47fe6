package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import backend.ArbBackend;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends BackendTest {
    private static final String HP = "081211110000";

    private String islogin() {
        return app.getSharedPreferences("mylogin", Context.MODE_PRIVATE).getString("islogin", null);
    }

    private void tap(Activity a, int button) throws InterruptedException {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
    }

    private void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    /** The centre's reply as an incoming SMS-DELIVER from the centre's number. */
    private void deliver(String text) {
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, ArbBackend.CENTRE_NUMBER, text,
                System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(app.getPackageName());
        sms.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginOpensOtpForKnownNumberOnly() throws Exception {
        member(HP, 0);
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.cmdlogin);
        assertEquals("No HP belum diisi", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txthp_login, "081299990000");
        tap(login, R.id.cmdlogin);
        assertEquals("Nomor HP 081299990000 belum terdaftar", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txthp_login, HP);
        tap(login, R.id.cmdlogin);
        Intent otp = nextStarted();
        assertEquals(ValidasiOTP.class.getName(), otp.getComponent().getClassName());
        assertEquals(HP, otp.getStringExtra("EXTRA_HP"));
        assertEquals(ArbBackend.CENTRE_NUMBER, otp.getStringExtra("EXTRA_CENTER"));
        assertEquals("Budi", otp.getStringExtra("EXTRA_NAMARS"));
        login.findViewById(R.id.cmdregister).performClick();
        assertEquals(Register.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otpReplySmsSignsInOnlyWithRightSign() throws Exception {
        member(HP, 0);
        post("logout.php", "uuid=" + DEVICE);
        Intent intent = new Intent(app, ValidasiOTP.class).putExtra("EXTRA_HP", HP)
                .putExtra("EXTRA_CENTER", ArbBackend.CENTRE_NUMBER).putExtra("EXTRA_NAMARS", "Budi");
        ValidasiOTP otp = Robolectric.buildActivity(ValidasiOTP.class, intent).setup().get();
        otp.findViewById(R.id.validasiOTP).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(ArbBackend.CENTRE_NUMBER, sent.getDestinationAddress());

        app.sendBroadcast(new Intent("SMS_OTP").putExtra("MSG", "OTP#Budi#" + ArbBackend.md5(DEVICE + "irstop").toUpperCase()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(islogin());   // a broadcast from outside the app is no SMS

        String other = "dev-0002";
        deliver(backend.smsCentre(HP, "RegApp." + other + "." + ArbBackend.md5(other + "candysa" + HP)));
        assertEquals("Login GAGAL", ShadowToast.getTextOfLatestToast());
        assertNull(islogin());
        assertNull(nextStarted());

        deliver(backend.smsCentre(HP, sent.getText()));
        assertEquals("Login Sukses", ShadowToast.getTextOfLatestToast());
        assertEquals("true", islogin());
        assertEquals("Budi", ((GlobalVariable) app).getNamareseller());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registerNewNumberSignsIn() throws Exception {
        Register reg = start(Register.class);
        type(reg, R.id.txtnama_reg, "Sari");
        type(reg, R.id.txtalamat_reg, "Jl Asia 2");
        type(reg, R.id.txtnohpreg, "081233330000");
        type(reg, R.id.txtpin_reg, "2468");
        tap(reg, R.id.cmddaftar);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registrasi berhasil"));
        assertEquals("true", islogin());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportActionBar().getTitle().length() > 0);
        assertTrue(post("cekdevice.php", "uuid=" + DEVICE).contains("Sari"));
    }

    @Test
    public void registerRefusesMissingFieldsPin1234AndTakenNumber() throws Exception {
        member(HP, 0);
        Register reg = start(Register.class);
        int[] fields = {R.id.txtnama_reg, R.id.txtalamat_reg, R.id.txtnohpreg, R.id.txtpin_reg};
        String[] values = {"Sari", "Jl Asia 2", HP, "1234"};
        String[] toasts = {"Nama harus diisi", "Alamat belum diisi", "Nomor HP harus diisi", "PIN harus diisi",
                "PIN tidak boleh 1234", "Nomor HP " + HP + " sudah terdaftar"};
        for (int i = 0; i < toasts.length; i++) {
            if (i > 0 && i <= fields.length) type(reg, fields[i - 1], values[i - 1]);
            if (i == 5) type(reg, R.id.txtpin_reg, "2468");
            tap(reg, R.id.cmddaftar);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        backend.stop();
        tap(reg, R.id.cmddaftar);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
        assertNull(islogin());
        assertNull(nextStarted());
    }

    @Test
    public void boundDeviceNotLoggedInIsLoggedOut() throws Exception {
        member(HP, 0);
        start(SplashScreen.class);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Silahkan Login Ulang", ShadowToast.getTextOfLatestToast());
        assertEquals("false", islogin());
        assertTrue(post("cekdevice.php", "uuid=" + DEVICE).contains("\"status\":\"0\""));
    }
}
