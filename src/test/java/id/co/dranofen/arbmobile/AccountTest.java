/*
 * Robolectric tests that drive the history, profile, contact, downline, inbox,
 * notification-service and price-list screens against a backend reached over HTTP. Most tests
 * first call member, sometimes sale, then start a screen and poll with waitFor until its
 * background load has filled the views. Rows are read by asking list adapters for views instead of
 * relying on layout. The fill and confirmAndAnswer helpers walk the downline registration dialogs,
 * and pick drives the date picker on histori.
 */
package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Timer;

import backend.ArbBackend;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends BackendTest {

    private void sale() throws Exception {
        // Posts one purchase straight to the backend, bypassing the app's screens, so that
        // history, inbox, profile and notifications have a sale to show. The Authorization header
        // is an MD5 of APPKEY followed by the device ID.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.BaseUrl) + "prosesbelipulsatanpakode.php").openConnection();
        c.setRequestProperty("Authorization", ArbBackend.md5(ArbBackend.APPKEY + DEVICE));
        c.setDoOutput(true);
        c.getOutputStream().write(("uuid=" + DEVICE + "&nominal=10&tujuan=081234567890&pin=1357").getBytes());
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"status\":\"0\""));
    }

    /**
     * Returns -1 while the list is missing or has no adapter, so "not loaded yet" is kept apart
     * from a loaded list of 0 rows.
     */
    private int count(Activity a, int list) {
        ListView l = a.findViewById(list);
        return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
    }

    private String text(Activity a, int list, int pos, int id) {
        ListView l = a.findViewById(list);
        // Passing a null convertView makes the adapter inflate a fresh row, so the text is exactly
        // what the adapter renders for that position.
        return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void historiListsMutationsAndTransactions() throws Exception {
        member("081211110000", 50000);
        sale();
        histori h = start(histori.class);
        // The saldo list expects 2 rows, the initial deposit and the sale, while the transaction
        // list expects only the sale.
        waitFor(() -> count(h, R.id.listhistorisaldo) == 2 && count(h, R.id.listhistoritransaksi) == 1);
        assertEquals("Transaksi S10.081234567890", text(h, R.id.listhistorisaldo, 0, R.id.txthistorisaldo_keterangan));
        // The sale appears first and as a negative amount in the balance history, but as the
        // positive price in the transaction list below.
        assertEquals("-10.750", text(h, R.id.listhistorisaldo, 0, R.id.txthistorisaldo_jumlah));
        assertTrue(text(h, R.id.listhistorisaldo, 1, R.id.txthistorisaldo_keterangan).startsWith("Deposit"));
        assertEquals("S10.081234567890", text(h, R.id.listhistoritransaksi, 0, R.id.txthistoritrx_produk_tujuan));
        assertEquals("10.750", text(h, R.id.listhistoritransaksi, 0, R.id.txthistoritrx_harga));
        ListView trx = h.findViewById(R.id.listhistoritransaksi);
        View row = trx.getAdapter().getView(0, null, trx);
        TextView status = row.findViewById(R.id.txthistoritrx_status);
        assertEquals("SUKSES", status.getText().toString());
        // The status label must be drawn in the same color as the serial-number text.
        assertEquals(((TextView) row.findViewById(R.id.txthistoritrx_sn)).getCurrentTextColor(), status.getCurrentTextColor());
    }

    private void pick(histori h, LocalDate d) {
        shadowOf(h).clickMenuItem(R.id.menuhistori_tanggal);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 to 11 while LocalDate months run from 1 to 12, so March (3)
        // is set as 2.
        dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void datePickerReloadsOpenTabForThatDay() throws Exception {
        member("081211110000", 50000);
        sale();
        histori h = start(histori.class);
        waitFor(() -> count(h, R.id.listhistorisaldo) == 2 && count(h, R.id.listhistoritransaksi) == 1);
        pick(h, LocalDate.now().minusDays(1));
        // waitFor needs 0 rather than -1 here, meaning the reload finished with an empty list
        // rather than never arriving.
        waitFor(() -> count(h, R.id.listhistorisaldo) == 0);
        ((ViewPager) h.findViewById(R.id.container_histori)).setCurrentItem(1);
        pick(h, LocalDate.now().minusDays(1));
        waitFor(() -> count(h, R.id.listhistoritransaksi) == 0);
        pick(h, LocalDate.now());
        waitFor(() -> count(h, R.id.listhistoritransaksi) == 1);
        // Picking today reloaded only the open transaction tab; the saldo tab keeps the empty
        // result from yesterday.
        assertEquals(0, count(h, R.id.listhistorisaldo));
    }

    @Test
    public void profileShowsStatistikAndRefreshes() throws Exception {
        member("081211110000", 50000);
        profile p = start(profile.class);
        waitFor(() -> text(p, R.id.txtprofile_nama).equals("Budi"));
        assertEquals("0", text(p, R.id.txtprofile_omset));
        sale();
        SwipeRefreshLayout swipe = p.findViewById(R.id.swip_refresh_profile);
        // setRefreshing(true) alone never calls the listener, so the private listener field is
        // read to reproduce a user pull.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");   // a pull: spinner on, listener told
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        waitFor(() -> text(p, R.id.txtprofile_omset).equals("10.750"));
        assertEquals("1", text(p, R.id.txtprofile_poin));
        assertEquals("107", text(p, R.id.txtprofile_komisi));
        // The spinner must go off once the refreshed figures arrive.
        assertFalse(swipe.isRefreshing());
        // With the backend stopped, the same pull must end in the error toast and still turn the
        // spinner off.
        backend.stop();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        waitFor(() -> "Error connecting to Server".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void kontakShowsCallsAndSendsMessage() throws Exception {
        member("081211110000", 0);
        kontak k = start(kontak.class);
        waitFor(() -> text(k, R.id.txt_telp_kontak).equals("022-7654321"));
        assertEquals("Jl. Merdeka No. 10, Bandung", text(k, R.id.txtalamat_kontak));
        assertEquals("www.arbmobile.example", text(k, R.id.txtalamat_website));
        k.findViewById(R.id.txt_telp_kontak).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dash in the displayed number is dropped from the tel: URI, so "022-7654321" dials
        // 0227654321.
        assertEquals("tel:0227654321", call.getDataString());
        ((EditText) k.findViewById(R.id.txt_isi_kontak)).setText("Saldo belum masuk & tolong cek");
        // The message contains '&', which also separates fields in the form bodies these screens
        // post.
        k.findViewById(R.id.cmdkirim_kontak).performClick();
        waitFor(() -> "Pesan terkirim ke customer service (no. 1)".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void fill(regdownline r, String nama, String alamat, String hp) {
        ((EditText) r.findViewById(R.id.txtnama_reg_dl)).setText(nama);
        ((EditText) r.findViewById(R.id.txtalamat_reg_dl)).setText(alamat);
        ((EditText) r.findViewById(R.id.txtnohpreg_dl)).setText(hp);
        r.findViewById(R.id.cmddaftar_dl).performClick();
        // Idling the main looper runs the click's posted work, such as toasts and dialogs, before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String confirmAndAnswer() throws Exception {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apakah data sudah benar??", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a different AlertDialog is the latest one, because the confirmation itself
        // stays the latest dialog until the answer appears.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirm);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void regdownlineRegistersAndClearsFields() throws Exception {
        member("081211110000", 0);
        regdownline r = start(regdownline.class);
        ((EditText) r.findViewById(R.id.txtmarkup_dl)).setText("100");
        fill(r, "Ani", "Jl. Melati 2", "081322223333");
        assertTrue(confirmAndAnswer().startsWith("Downline Ani terdaftar dengan ID"));
        // All three fields are concatenated, so an empty result proves every field was cleared
        // after success.
        assertEquals("", text(r, R.id.txtnama_reg_dl) + text(r, R.id.txtalamat_reg_dl) + text(r, R.id.txtnohpreg_dl));
        assertTrue(post("downline.php", "uuid=" + DEVICE).contains("\"nama\":\"Ani\""));
    }

    @Test
    public void regdownlineRejectsEmptyFieldsAndTakenNumber() throws Exception {
        member("081211110000", 0);
        regdownline r = start(regdownline.class);
        // The empty checks fire in the order name, address, phone, each one seen only once the
        // earlier field is filled.
        fill(r, "", "", "");
        assertEquals("Nama harus diisi", ShadowToast.getTextOfLatestToast());
        fill(r, "Ani", "", "");
        assertEquals("Alamat belum diisi", ShadowToast.getTextOfLatestToast());
        fill(r, "Ani", "Jl. Melati 2", "");
        assertEquals("Nomor HP harus diisi", ShadowToast.getTextOfLatestToast());
        fill(r, "Ani", "Jl. Melati 2", "081211110000");
        // A taken number is reported by the server after confirmation, and the entered fields are
        // kept.
        assertEquals("Nomor HP 081211110000 sudah terdaftar", confirmAndAnswer());
        assertEquals("Ani", text(r, R.id.txtnama_reg_dl));
    }

    private void downlines(String... names) throws Exception {
        int i = 0;
        // Each downline gets a distinct number through the post-incremented suffix:
        // "081322220000", then "081322220001", so none is rejected as taken.
        for (String n : names) post("regdownline.php", "uuid=" + DEVICE + "&nama=" + n + "&alamat=Jl&hp=08132222000" + i++ + "&markup=0");
    }

    @Test
    public void listdownlineShowsDownlinesWithSaldo() throws Exception {
        member("081211110000", 0);
        downlines("Ani", "Rudi");
        listdownline l = start(listdownline.class);
        waitFor(() -> count(l, R.id.list_downline) == 2);
        assertEquals("Ani", text(l, R.id.list_downline, 0, R.id.txtnamadownline));
        assertEquals("0", text(l, R.id.list_downline, 0, R.id.txtsaldodownline));
        assertEquals("Rudi", text(l, R.id.list_downline, 1, R.id.txtnamadownline));
    }

    @Test
    public void downlineSearchIgnoresCaseAndEmptyShowsAll() throws Exception {
        member("081211110000", 0);
        downlines("Ani", "Rudi", "Daniel");
        listdownline l = start(listdownline.class);
        waitFor(() -> count(l, R.id.list_downline) == 3);
        EditText cari = l.findViewById(R.id.txtcari_downline);
        cari.setText("ANI");
        // "ANI" matches both Ani and Daniel, so the filter ignores case and matches inside the
        // name.
        waitFor(() -> count(l, R.id.list_downline) == 2);
        assertEquals("Ani", text(l, R.id.list_downline, 0, R.id.txtnamadownline));
        assertEquals("Daniel", text(l, R.id.list_downline, 1, R.id.txtnamadownline));
        cari.setText("rud");
        waitFor(() -> count(l, R.id.list_downline) == 1);
        assertEquals("Rudi", text(l, R.id.list_downline, 0, R.id.txtnamadownline));
        cari.setText("");
        waitFor(() -> count(l, R.id.list_downline) == 3);
        // Clearing the search restores all rows in their original order, with Rudi back at index
        // 1.
        assertEquals("Rudi", text(l, R.id.list_downline, 1, R.id.txtnamadownline));
    }

    @Test
    public void inboxListsMessagesWithTime() throws Exception {
        member("081211110000", 50000);
        sale();
        inbox i = start(inbox.class);
        waitFor(() -> count(i, R.id.list_inbox) == 2);
        // The sale message comes before the deposit message, so the newest is first.
        assertTrue(text(i, R.id.list_inbox, 0, R.id.txt_msg).startsWith("SUKSES S10.081234567890"));
        assertTrue(text(i, R.id.list_inbox, 1, R.id.txt_msg).startsWith("Deposit Rp"));
        // Times must look like dd-dd-dddd dd:dd:dd, for example 05-03-2024 14:07:09.
        assertTrue(text(i, R.id.list_inbox, 0, R.id.txt_waktu_inbox).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void serviceNotifiesNewMessagesOpeningInbox() throws Exception {
        member("081211110000", 50000);
        sale();
        Robolectric.buildService(ServiceGetMsg.class).create();
        Robolectric.buildService(ServiceGetMsg.class).create();   // started again: its task replaces the first one
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Field timer = ServiceGetMsg.class.getDeclaredField("timer");   // its static Timer would poll on in later tests
        timer.setAccessible(true);
        int dropped;
        try {
            // purge removes cancelled tasks from the queue and returns how many it removed; the
            // assertion of 1 below proves the first service's task was cancelled rather than left
            // running beside the second.
            dropped = ((Timer) timer.get(null)).purge();
            waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        } finally {
            ((Timer) timer.get(null)).cancel();
            // A cancelled Timer cannot schedule again, so a fresh one is put in the static field;
            // doing this in finally covers a failed wait too.
            timer.set(null, new Timer());
        }
        assertEquals(1, dropped);
        StringBuilder texts = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.append(shadowOf(n).getContentText()).append('|');
            // Every notification's tap intent must open the inbox screen.
            assertEquals(inbox.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(texts.toString(), texts.indexOf("Deposit Rp") >= 0 && texts.indexOf("SUKSES S10.081234567890") >= 0);
    }

    @Test
    public void pricelistLoadsPricePageOfDevice() throws Exception {
        member("081211110000", 0);
        WebView web = start(pricelist.class).findViewById(R.id.webharga);
        String url = shadowOf(web).getLastLoadedUrl();
        // The price list is loaded as the base URL plus "harga/?uuid=" and the device ID.
        assertEquals(app.getString(R.string.BaseUrl) + "harga/?uuid=" + DEVICE, url);
        // The same URL is fetched directly to check the page the WebView would show.
        String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page.contains("Daftar Harga untuk Budi"));
        assertTrue(page.contains("<td>S10</td><td>Pulsa 10.000</td><td>Rp 10.750</td>"));
    }
}
