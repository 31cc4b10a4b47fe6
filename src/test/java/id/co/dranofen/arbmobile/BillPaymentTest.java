/*
 * Drives the bill-payment screens through their UI against the backend that BackendTest starts,
 * and checks the text they show and the saldo they deduct. Each screen is described by a six-id
 * array in the order the comment above PLN gives, and inquireAndPay walks that array: it types the
 * customer number, confirms the check with the PIN, waits for the bill panel, confirms payment,
 * waits for the receipt and compares saldo. A test must call member before paying, so that the PIN
 * used by confirm is registered and there is saldo to spend. The other tests cover a stopped
 * backend, a bill with nothing unpaid, closing, sharing and filling the customer field from a
 * picked contact, which the nested ContentProvider answers.
 */
package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillPaymentTest extends BackendTest {
    // customer field, Cek tagihan, inquiry panel, bill text (in the payment panel), Bayar, receipt text (in the result panel)
    static final int[] PLN = {R.id.txt_idpel_pln, R.id.btncektagihanpln, R.id.viewinquiry, R.id.txthasilcekpln, R.id.btnpaypln, R.id.txthasilbayarpln};
    static final int[] BPJS = {R.id.txt_idpel_bpjs, R.id.btncektagihanbps, R.id.viewinquirybpjs, R.id.txthasilcekbpjs, R.id.btnpaybpjs, R.id.txthasilbpjs};
    static final int[] PDAM = {R.id.txt_idpel_pdam, R.id.btncektagihan_pdam, R.id.viewinquiry_pdam, R.id.txthasilcekpdam, R.id.btnpaypdam, R.id.txthasilbayar_pdam};
    static final int[] TV = {R.id.txt_idpel_tv, R.id.btncektagihan_tv, R.id.viewinquiry_tv, R.id.txthasilcek_tv, R.id.btnpay_tv, R.id.txthasilbayar_tv};
    static final int[] HP = {R.id.txt_idpel_hp, R.id.btncektagihan_hp, R.id.viewinquiry_hp, R.id.txthasilcek_hp, R.id.btnpay_hp, R.id.txthasilbayar_hp};
    static final int[] FIN = {R.id.txt_idpel_finance, R.id.btncektagihan_finance, R.id.viewinquiry_finance, R.id.txthasilcek_finance, R.id.btnpay_finance, R.id.txthasilbayar_finance};

    /**
     * The activity that confirm, panel and inquireAndPay look views up in; each test assigns it
     * before calling them.
     */
    Activity screen;

    /**
     * Clicks the button, then idles the main looper so the PIN dialog the click opens exists
     * before it is looked up. It types 1357, the PIN that member registers, and presses the
     * positive button; the request runs asynchronously, so callers wait afterwards.
     */
    void confirm(int button) {
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtpindialog)).setText("1357");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Visibility is switched on the panel that holds a text view, not on the text itself, so the
     * parent is returned: for v[3] the payment panel, for v[5] the result panel.
     */
    View panel(int text) {
        return (View) screen.findViewById(text).getParent();
    }

    /** Inquiry then payment of idpel's bill on the started screen; returns the receipt shown. */
    String inquireAndPay(int[] v, String idpel, String nama, long total) throws Exception {
        // Read first so the final assertion checks the exact deduction; for example, with 1000000
        // before and a total of 247500, saldo must read 752500.
        long before = saldo();
        ((EditText) screen.findViewById(v[0])).setText(idpel);
        confirm(v[1]);
        waitFor(() -> panel(v[3]).getVisibility() == View.VISIBLE);
        // The screens swap panels rather than stacking them, so once the bill is shown the inquiry
        // panel must be hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(v[2]).getVisibility());
        String bill = ((TextView) screen.findViewById(v[3])).getText().toString();
        assertTrue(bill, bill.startsWith("TAGIHAN ") && bill.contains("\nNAMA: " + nama + "\n"));
        confirm(v[4]);
        waitFor(() -> panel(v[5]).getVisibility() == View.VISIBLE);
        // Paying hides the bill panel in turn, leaving only the result panel.
        assertEquals(View.INVISIBLE, panel(v[3]).getVisibility());
        String receipt = ((TextView) screen.findViewById(v[5])).getText().toString();
        assertTrue(receipt, receipt.startsWith("STRUK PEMBAYARAN ") && receipt.contains("\nNAMA: " + nama + "\n") && receipt.endsWith("\nLUNAS"));
        // The total passed in must equal the whole amount the backend takes, or this fails.
        assertEquals(before - total, saldo());
        return receipt;
    }

    @Test
    public void plnAndBpjsInquireAndPayTheirBill() throws Exception {
        // 1000000 covers both bills: 247500 + 302500 = 550000.
        member("081211110000", 1000000);
        screen = start(BayarPLN.class);
        inquireAndPay(PLN, "512345678901", "BUDI SANTOSO", 247500);
        screen = start(bayarbpjs.class);
        inquireAndPay(BPJS, "8888801000000001", "ANDI WIJAYA", 302500);
    }

    @Test
    public void spinnerScreensListTheirOperatorsProductsAndPayTheChosenOne() throws Exception {
        member("081211110000", 2000000);
        // Each row holds the activity, spinner id, the operator expected at position 1, the id
        // array, customer number, name and total. Totals are long literals because the cast at the
        // call unboxes from Object, and an Integer there throws ClassCastException.
        Object[][] screens = {
            {bayarpdam.class, R.id.spinner_pdam, "PDAM SURYA SEMBADA SURABAYA", PDAM, "20020002", "SRI WAHYUNI", 125400L},
            {bayartv.class, R.id.spinner_tv, "K-VISION", TV, "3000200002", "YUNI ASTUTI", 87000L},
            {bayarhppasca.class, R.id.spinner_hp, "XL PRIORITAS", HP, "08171234567", "MAYA SARI", 212500L},
            {bayarfinance.class, R.id.spinner_finance, "FIF GROUP", FIN, "4002000002", "RINA MARLINA", 878000L}};
        // 2000000 covers all four bills: 125400 + 87000 + 212500 + 878000 = 1302900.
        for (Object[] s : screens) {
            screen = start((Class<? extends Activity>) s[0]);
            Spinner sp = screen.findViewById((int) s[1]);
            // The adapter is only set once the screen's product request has answered.
            waitFor(() -> sp.getAdapter() != null);
            assertEquals(2, sp.getAdapter().getCount());
            assertEquals(s[2], sp.getAdapter().getItem(1));
            // Position 1 holds the operator checked above, and choosing it is what gives the check
            // and pay buttons a product.
            sp.setSelection(1);
            inquireAndPay((int[]) s[3], (String) s[4], (String) s[5], (long) s[6]);
        }
    }

    @Test
    public void spinnerScreensToastAFailedRequestAndRefuseCheckOrPayWithNoProducts() throws Exception {
        Object[][] screens = {{bayarpdam.class, R.id.spinner_pdam, PDAM}, {bayartv.class, R.id.spinner_tv, TV},
            {bayarhppasca.class, R.id.spinner_hp, HP}, {bayarfinance.class, R.id.spinner_finance, FIN}};
        // Screens are loaded while the backend still runs, so each has its products and pressing
        // Cek tagihan gets as far as a request.
        Activity[] loaded = new Activity[screens.length];
        for (int i = 0; i < screens.length; i++) {
            Spinner sp = (loaded[i] = start((Class<? extends Activity>) screens[i][0])).findViewById((int) screens[i][1]);
            waitFor(() -> sp.getAdapter() != null);
        }
        backend.stop();
        for (int i = 0; i < screens.length; i++) {
            int[] v = (int[]) screens[i][2];
            screen = loaded[i];
            // Reset before each wait so an earlier toast with the same text cannot satisfy it.
            ShadowToast.reset();
            confirm(v[1]);
            waitFor(() -> "Error connecting to Server".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            // A screen started while the backend is down toasts when loading its products and is
            // left with none.
            screen = start((Class<? extends Activity>) screens[i][0]);
            waitFor(() -> "Error connecting to Server".equals(ShadowToast.getTextOfLatestToast()));
            // With no products, both check and pay refuse at once with a toast and no PIN dialog,
            // so no idling or waiting is needed before the assertion.
            for (int button : new int[] {v[1], v[4]}) {
                ShadowToast.reset();
                screen.findViewById(button).performClick();
                assertEquals("Produk belum dipilih", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void billWithNothingUnpaidShowsTheReason() throws Exception {
        member("081211110000", 1000000);
        long before = saldo();
        screen = start(BayarPLN.class);
        ((EditText) screen.findViewById(R.id.txt_idpel_pln)).setText("512345678903");
        confirm(R.id.btncektagihanpln);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Info", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        // The reason names the product and the customer number.
        assertEquals("Tagihan PLN PASCABAYAR 512345678903 sudah lunas", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The inquiry panel stays up and, as the next line checks, no saldo is taken.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewinquiry).getVisibility());
        assertEquals(before, saldo());
    }

    @Test
    public void plnAndBpjsShowAFailedRequest() throws Exception {
        backend.stop();
        screen = start(BayarPLN.class);
        confirm(R.id.btncektagihanpln);
        // Toast counts are not reset between the two screens, so the second wait is for a count of
        // 2.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
        screen = start(bayarbpjs.class);
        confirm(R.id.btncektagihanbps);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
        // After a failed request the screen stays on its inquiry panel.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewinquirybpjs).getVisibility());
    }

    @Test
    public void tutupBringsTheInquiryPanelBackEmpty() throws Exception {
        member("081211110000", 1000000);
        screen = start(bayarbpjs.class);
        inquireAndPay(BPJS, "8888801000000001", "ANDI WIJAYA", 302500);
        // Tutup works synchronously: it shows the inquiry panel again, hides the other two and
        // empties the customer field, bill text and receipt text.
        screen.findViewById(R.id.btntutupbpjs).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewinquirybpjs).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.viewpaymentbpjs).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.viewhasilbpjs).getVisibility());
        for (int id : new int[] {R.id.txt_idpel_bpjs, R.id.txthasilcekbpjs, R.id.txthasilbpjs})
            assertEquals("", ((TextView) screen.findViewById(id)).getText().toString());
    }

    @Test
    public void shareSendsTheReceipt() throws Exception {
        member("081211110000", 2000000);
        screen = start(bayarfinance.class);
        waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_finance)).getAdapter() != null);
        // Sharing needs a receipt on screen first, so a full inquiry and payment runs before the
        // share button is clicked.
        String receipt = inquireAndPay(FIN, "4001000001", "BAMBANG SUTRISNO", 1253000);
        screen.findViewById(R.id.btnshare_finance).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The sent text is compared after each '@' in it is turned back into a line break, so it
        // must carry the receipt's lines joined by '@'.
        assertEquals(receipt, send.getStringExtra(Intent.EXTRA_TEXT).replace("@", "\n"));
    }

    /**
     * Answers the two contact queries the screen makes. The picked contact URI yields one row with
     * id 7 and has-phone flag "1"; the phone URI with selection contact_id=7 yields one number.
     * Any other query gets an empty cursor with only a number column.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] a, String o) {
            if (uri.equals(Uri.parse("content://com.android.contacts/contacts/7"))) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {"7", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Spaces are dropped from the selection, so "contact_id = 7" matches as well as
            // "contact_id=7".
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && sel.replace(" ", "").equals("contact_id=7"))
                c.addRow(new Object[] {"+62817-1234-567"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedContactFillsTheCustomerField() throws Exception {
        // Registering under the contacts authority routes the app's resolver queries for contacts
        // to the provider above.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        screen = start(bayarhppasca.class);
        screen.findViewById(R.id.cmdkontak_hp).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Plays the picker returning contact 7, as a user choosing it would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // The number arrives normalised: "+62817-1234-567" loses its dashes and its leading +62
        // becomes 0, giving "08171234567".
        assertEquals("08171234567", ((EditText) screen.findViewById(R.id.txt_idpel_hp)).getText().toString());
    }
}
