package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.ArbBackend;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Runs each test against a fresh backend stand-in at the app's BaseUrl, on a device with an ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class BackendTest {
    protected static final String DEVICE = "dev-0001";
    protected ArbBackend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = ArbBackend.start(Uri.parse(app.getString(R.string.BaseUrl)).getPort());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** A request as another client of the backend makes it (setting up members and saldo). */
    protected String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.BaseUrl) + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /** Registers a member bound to this device, with PIN 1357, and tops its saldo up by a validated ticket. */
    protected void member(String hp, long saldo) throws Exception {
        post("reg1.php", "uuid=" + DEVICE + "&nama=Budi&alamat=Jl+Merdeka+1&hp=" + hp + "&pin=1357");
        if (saldo > 0) {
            post("tiketdeposit.php", "uuid=" + DEVICE + "&pin=1357&jumlah=" + saldo);
            backend.validateTicket(DEVICE);
        }
    }

    /** The member's saldo as statistik.php tells it, in rupiah. */
    protected long saldo() throws Exception {
        return Long.parseLong(new JSONObject(post("statistik.php", "uuid=" + DEVICE)).getString("saldo").replace(".", ""));
    }

    /** Idles the main looper while the app's AsyncTasks talk to the backend, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
