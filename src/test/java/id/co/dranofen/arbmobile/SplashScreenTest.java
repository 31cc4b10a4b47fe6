package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenTest extends BackendTest {

    private Intent launch() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        start(SplashScreen.class);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    @Test
    public void newDeviceIsSentToLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void boundAndLoggedInDeviceOpensMainWithSaldo() throws Exception {
        member("081211110000", 50000);
        app.getSharedPreferences("mylogin", Context.MODE_PRIVATE).edit().putString("islogin", "true").commit();
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Budi", main.getStringExtra("EXTRA_NAMARS"));
        assertEquals("Selamat Datang Budi", ShadowToast.getTextOfLatestToast());
        assertTrue(((GlobalVariable) app).getFsaldo().startsWith("Saldo:"));
    }

    @Test
    public void silentBackendShowsConnectionError() throws Exception {
        backend.stop();
        start(SplashScreen.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Koneksi Error", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        startBackend();
    }
}
