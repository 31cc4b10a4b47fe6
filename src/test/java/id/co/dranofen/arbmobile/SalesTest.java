/*
 * Drives MainActivity's pulsa, game and deposit tabs and the token screen through their UI against
 * the backend, checking prices, PIN confirmation, the answers shown, the saldo deducted and the
 * toasts shown when the backend is stopped. confirm types a PIN into the latest dialog, presses OK
 * and waits until a new dialog that is not a showing ProgressDialog is the latest, then returns
 * its message. leaveDuring holds back the AsyncTask work that a step starts, runs it, then
 * destroys the activity before the main looper delivers the results. The tests that use it check
 * that these late answers throw nothing and, where asserted, that the backend still acted.
 */
package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SalesTest extends BackendTest {

    /**
     * Button -1 is BUTTON_POSITIVE. Both framework and support dialogs are handled because the
     * screens show either kind, and idling runs the work the click posts.
     */
    private static void ok(Dialog d) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(-1) : ((android.support.v7.app.AlertDialog) d).getButton(-1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the PIN into the latest confirmation dialog and returns that dialog. */
    private static Dialog typePin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtpindialog)).setText(pin);
        return d;
    }

    /** Types the PIN into the latest confirmation dialog, confirms and returns the answer dialog's message. */
    private String confirm(String pin) throws InterruptedException {
        Dialog d = typePin(pin);
        ok(d);
        // The PIN dialog and a still-showing progress dialog are both skipped, so the wait ends on
        // the dialog that carries the answer.
        waitFor(() -> ShadowDialog.getLatestDialog() != d && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no standard message view.
        return msg == null ? null : msg.getText().toString();
    }

    private ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Hands the AsyncTasks that the step starts their answers only once the activity is gone, as when the user leaves meanwhile. */
    private static void leaveDuring(ActivityController<?> c, Runnable step) {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued, not run, so the step returns before any request starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        step.run();
        // Runs the background parts on this thread; their results are posted to the main looper
        // but not yet delivered.
        tasks.forEach(Runnable::run);
        // Null restores the normal executor for later steps and tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The activity is destroyed before the idle, so the posted results reach an activity that
        // has gone.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(GridView grid, int i) {
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted: with the grid scrolled to 3, position 4 is child 1.
        grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
    }

    @Test
    public void pulsaShowsPriceAndBuysWithPin() throws Exception {
        member("081211110000", 50000);
        MainActivity main = start(MainActivity.class);
        GridView grid = main.findViewById(R.id.gridview_nominalpulsa);
        EditText tujuan = main.findViewById(R.id.txt_tujuan_pulsa);
        TextView harga = main.findViewById(R.id.txthargapularegular);
        waitFor(() -> grid.getChildCount() > 1);
        pick(grid, 1);
        // Picking a nominal before the number is filled in only toasts.
        assertEquals("No Tujuan belum diisi", ShadowToast.getTextOfLatestToast());
        tujuan.setText("081212345678");
        // The price follows the last pick, so after 8 then 1 it shows that of position 1, 10.750.
        pick(grid, 8);
        pick(grid, 1);
        waitFor(() -> harga.getText().toString().equals("10.750"));
        long before = saldo();
        main.findViewById(R.id.cmdbeli_pulsa_tanpakodex).performClick();
        // A wrong PIN is refused, and the number stays filled in for a retry.
        assertEquals("PIN salah", confirm("1111"));
        ok(ShadowDialog.getLatestDialog());
        assertEquals("081212345678", tujuan.getText().toString());
        main.findViewById(R.id.cmdbeli_pulsa_tanpakodex).performClick();
        // After a sale the answer starts with SUKSES, the product code and the number, 10750 is
        // deducted, and closing the answer clears the number.
        assertTrue(confirm("1357").startsWith("SUKSES S10.081212345678"));
        assertEquals(before - 10750, saldo());
        ok(ShadowDialog.getLatestDialog());
        assertEquals("", tujuan.getText().toString());
    }

    @Test
    public void pulsaScrolledGridKeepsNewSelectionAndLeavingDuringSale() throws Exception {
        member("081211110000", 0);
        ActivityController<MainActivity> c = main().setup();
        MainActivity main = c.get();
        GridView grid = main.findViewById(R.id.gridview_nominalpulsa);
        ((EditText) main.findViewById(R.id.txt_tujuan_pulsa)).setText("081212345678");
        waitFor(() -> grid.getChildCount() > 1);
        // Shrinking the grid to one row's height makes setSelection scroll it, so visible children
        // no longer match positions.
        grid.setLayoutParams(new LinearLayout.LayoutParams(-1, grid.getChildAt(0).getHeight()));
        pick(grid, 1);
        grid.setSelection(3);
        waitFor(() -> grid.getFirstVisiblePosition() == 3);
        pick(grid, 4);
        // Child 1 now shows position 4, and it carries the picked colour, so the highlight follows
        // the new pick even though position 1 used to sit at a different child.
        assertEquals(0xFF4CAF50, ((ColorDrawable) grid.getChildAt(1).findViewById(R.id.laypulsa).getBackground()).getColor());
        main.findViewById(R.id.cmdbeli_pulsa_tanpakodex).performClick();
        Dialog d = typePin("1357");
        // The sale is answered only after the activity has been destroyed.
        leaveDuring(c, () -> ok(d));
    }

    @Test
    public void gameLoadsPublishersAndVouchersAndBuys() throws Exception {
        member("081211110000", 50000);
        MainActivity main = start(MainActivity.class);
        Spinner publisher = main.findViewById(R.id.spinner_operator_game), voucher = main.findViewById(R.id.spinnerProduk_game);
        // Three publishers load, with the expected one first.
        waitFor(() -> publisher.getCount() == 3);
        assertEquals("GARENA FREE FIRE", publisher.getItemAtPosition(0));
        publisher.setSelection(1);
        // Choosing publisher 1 reloads the voucher list with that publisher's products.
        waitFor(() -> voucher.getItemAtPosition(0).equals("MOBILE LEGENDS 86 DIAMOND"));
        voucher.setSelection(1);
        ((EditText) main.findViewById(R.id.txt_tujuan_game)).setText("12345678");
        long before = saldo();
        main.findViewById(R.id.cmdbeli_game).performClick();
        confirm("1357");
        // On the game tab the sale's result shows as a toast, not in the dialog.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SUKSES ML172.12345678"));
        // The chosen voucher costs 40500.
        assertEquals(before - 40500, saldo());
    }

    @Test
    public void gameSurvivesLeavingAndShowsFailedRequests() throws Exception {
        member("081211110000", 50000);
        ActivityController<MainActivity> c = main();
        // Setup itself runs inside leaveDuring, so the first publisher and voucher loads answer an
        // activity that is already gone.
        leaveDuring(c, c::setup);
        ActivityController<MainActivity> c2 = main().setup();
        Spinner voucher2 = c2.get().findViewById(R.id.spinnerProduk_game);
        waitFor(() -> voucher2.getCount() > 1);
        ((EditText) c2.get().findViewById(R.id.txt_tujuan_game)).setText("12345678");
        c2.get().findViewById(R.id.cmdbeli_game).performClick();
        Dialog d = typePin("1357");
        leaveDuring(c2, () -> ok(d));
        // Although the answer arrived after the activity was destroyed, the backend still made the
        // sale and took saldo.
        assertTrue(saldo() < 50000);
        MainActivity main = start(MainActivity.class);
        Spinner voucher = main.findViewById(R.id.spinnerProduk_game);
        waitFor(() -> voucher.getCount() > 1);
        ((EditText) main.findViewById(R.id.txt_tujuan_game)).setText("12345678");
        backend.stop();
        main.findViewById(R.id.cmdbeli_game).performClick();
        confirm("1357");
        // With the backend stopped, the purchase request toasts instead of showing an answer.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
        start(MainActivity.class);
        // A new MainActivity toasts too, when loading publishers; toast counts run on from before,
        // hence 2.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the adapter's view for position 0, where the newest ticket sits, and checks its
     * status text, status colour and the resource id of the bank logo.
     */
    private static void row(ListView list, String status, int colour, int logo) {
        View v = list.getAdapter().getView(0, null, list);
        TextView s = v.findViewById(R.id.txt_tiket_adapter_status);
        assertEquals(status, s.getText().toString());
        assertEquals(colour, s.getCurrentTextColor());
        assertEquals(logo, shadowOf(((android.widget.ImageView) v.findViewById(R.id.img_tiket_bank)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void depositListsTicketsAndRequestsOne() throws Exception {
        member("081211110000", 50000);
        MainActivity main = start(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        waitFor(() -> main.findViewById(R.id.listtiket_deposit) != null);
        ListView list = main.findViewById(R.id.listtiket_deposit);
        waitFor(() -> list.getAdapter() != null);
        // The one ticket listed is the one that member created and the backend validated.
        assertEquals(1, list.getAdapter().getCount());
        row(list, "VALID", 0xFF33691E, R.drawable.bca);
        ((EditText) main.findViewById(R.id.txt_jml_tiket)).setText("20000");
        main.findViewById(R.id.cmdtiketdeposit).performClick();
        // Only the prefix is fixed: the amount to transfer is 20 followed by more digits, and it
        // comes out above the 20000 asked, as the next test checks.
        assertTrue(confirm("1357").startsWith("Tiket deposit dibuat. Transfer tepat Rp 20."));
        // The list reloads after the request, and the new Waiting ticket comes first.
        waitFor(() -> list.getAdapter().getCount() == 2);
        row(list, "Waiting", 0xFFFFC107, R.drawable.mandiri);
    }

    @Test
    public void depositSurvivesLeavingAndShowsFailedRequests() throws Exception {
        member("081211110000", 0);
        ActivityController<MainActivity> c = main().setup();
        ((ViewPager) c.get().findViewById(R.id.container)).setCurrentItem(2);
        waitFor(() -> c.get().findViewById(R.id.listtiket_deposit) != null);
        ((EditText) c.get().findViewById(R.id.txt_jml_tiket)).setText("20000");
        c.get().findViewById(R.id.cmdtiketdeposit).performClick();
        Dialog d = typePin("1357");
        leaveDuring(c, () -> ok(d));
        // The ticket was created although its answer reached a destroyed activity; validating it
        // returns an amount above 20000.
        assertTrue(backend.validateTicket(DEVICE) > 20000);
        backend.stop();
        MainActivity main = start(MainActivity.class);
        waitFor(() -> ShadowToast.shownToastCount() == 1); // the game tab's publishers
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // The second toast comes from the deposit tab's ticket list failing to load.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.cmdtiketdeposit).performClick();
        confirm("1357");
        // The third comes from the failed ticket request itself.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenChecksMeterBuysSharesAndCloses() throws Exception {
        member("081211110000", 100000);
        belitokenpln t = start(belitokenpln.class);
        EditText idpel = t.findViewById(R.id.txt_idpel_token);
        TextView cek = t.findViewById(R.id.txthasilcektoken), hasil = t.findViewById(R.id.txthasilbayartoken);
        idpel.setText("14012345678");
        t.findViewById(R.id.btncektagihantoken).performClick();
        // Checking a meter also asks for the PIN.
        confirm("1357");
        waitFor(() -> cek.getText().toString().startsWith("NO METER: 14012345678"));
        assertEquals(View.VISIBLE, t.findViewById(R.id.viewpaymenttoken).getVisibility());
        GridView grid = t.findViewById(R.id.gridviewTOKEN);
        // Six token nominals load into the grid.
        waitFor(() -> grid.getChildCount() == 6);
        pick(grid, 0);
        pick(grid, 1);
        // Picking 1 after 0 moves the highlight, so child 0 returns to the plain colour and child
        // 1 takes the picked colour.
        assertEquals(0xFFE0E0E0, ((ColorDrawable) grid.getChildAt(0).findViewById(R.id.layback).getBackground()).getColor());
        assertEquals(0xFF4CAF50, ((ColorDrawable) grid.getChildAt(1).findViewById(R.id.layback).getBackground()).getColor());
        long before = saldo();
        t.findViewById(R.id.btnpaytoken).performClick();
        confirm("1357");
        waitFor(() -> hasil.getText().toString().startsWith("SUKSES TOKEN PLN 50.000"));
        // The receipt carries a 20-digit token.
        assertTrue(hasil.getText().toString().matches("(?s).*TOKEN: \\d{20}.*"));
        // The 50.000 token costs 51500.
        assertEquals(before - 51500, saldo());
        assertEquals(View.VISIBLE, t.findViewById(R.id.viewhasilbayartoken).getVisibility());
        t.findViewById(R.id.btnsharetoken).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Unlike the bill screens, the token screen shares the receipt text unchanged.
        assertEquals(hasil.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
        t.findViewById(R.id.btntutuptoken).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.viewinquiry_token).getVisibility());
        assertEquals(View.INVISIBLE, t.findViewById(R.id.viewpaymenttoken).getVisibility());
        assertEquals(View.INVISIBLE, t.findViewById(R.id.viewhasilbayartoken).getVisibility());
        // The concatenation is empty only if the receipt, meter check and meter number are all
        // cleared.
        assertEquals("", hasil.getText().toString() + cek.getText() + idpel.getText());
    }

    @Test
    public void tokenPayNeedsANominalAndShowsAFailedRequest() throws Exception {
        member("081211110000", 100000);
        belitokenpln t = start(belitokenpln.class);
        ((EditText) t.findViewById(R.id.txt_idpel_token)).setText("14012345678");
        t.findViewById(R.id.btnpaytoken).performClick();
        // Paying before a nominal is picked only toasts, with no PIN dialog.
        assertEquals("Nominal belum dipilih", ShadowToast.getTextOfLatestToast());
        GridView grid = t.findViewById(R.id.gridviewTOKEN);
        waitFor(() -> grid.getChildCount() == 6);
        pick(grid, 1);
        backend.stop();
        t.findViewById(R.id.btnpaytoken).performClick();
        confirm("1357");
        waitFor(() -> "Error connecting to Server".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tokenUnknownMeterShowsReasonAndStaysOnInquiry() throws Exception {
        member("081211110000", 0);
        belitokenpln t = start(belitokenpln.class);
        ((EditText) t.findViewById(R.id.txt_idpel_token)).setText("14000000000");
        t.findViewById(R.id.btncektagihantoken).performClick();
        // The reason comes back as the answer dialog's message, and the screen stays on its
        // inquiry panel with the payment panel hidden.
        assertEquals("Nomor meter 14000000000 tidak ditemukan", confirm("1357"));
        assertEquals(View.INVISIBLE, t.findViewById(R.id.viewpaymenttoken).getVisibility());
    }
}
