/*
 * Checks MainActivity's frame: the toolbar title and subtitle, the start of the message service,
 * the three tabs with their pages, and an options menu that opens every other screen. The title
 * comes from the EXTRA_NAMARS extra when one is given, and otherwise from the reseller name held
 * in GlobalVariable.
 */
package id.co.dranofen.arbmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BackendTest {

    @Test
    public void hostsSalesTabsAndStartsMessageService() throws Exception {
        ((GlobalVariable) app).setNamareseller("Budi");
        ((GlobalVariable) app).setFsaldo("Saldo: 50.123");
        // Built with the extra, the title takes "Sari" over the global "Budi".
        MainActivity named = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("EXTRA_NAMARS", "Sari")).setup().get();
        assertEquals("Sari", named.getSupportActionBar().getTitle());
        MainActivity main = start(MainActivity.class);
        assertEquals("Budi", main.getSupportActionBar().getTitle());
        assertEquals("Saldo: 50.123", main.getSupportActionBar().getSubtitle());
        // Creating the activity starts the message service.
        assertEquals(ServiceGetMsg.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] titles = {"Pulsa", "Game", "Deposit"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
        // Tab pages create their views later than setup, so the grid and spinner are waited for.
        waitFor(() -> main.findViewById(R.id.gridview_nominalpulsa) != null && main.findViewById(R.id.spinner_operator_game) != null);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // ViewPager creates pages next to the current one, so the deposit list only exists once
        // the third tab is selected.
        waitFor(() -> main.findViewById(R.id.listtiket_deposit) != null);
    }

    @Test
    public void menuOpensEveryScreenAndKeluarExits() throws Exception {
        MainActivity main = start(MainActivity.class);
        Class<?>[] screens = {histori.class, profile.class, kontak.class, pricelist.class, regdownline.class,
                listdownline.class, inbox.class, BayarPLN.class, belitokenpln.class, bayarbpjs.class,
                bayarpdam.class, bayartv.class, bayarhppasca.class, bayarfinance.class, SplashScreen.class};
        Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // The menu is filled after setup, so wait until it has one item per screen.
        waitFor(() -> menu.size() == screens.length);
        Intent next = null;
        for (int i = 0; i < screens.length; i++) {
            // Items open the screens in the order of the array; next keeps the intent from the
            // last item.
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertEquals("Keluar", menu.getItem(14).getTitle());
        // The last item, Keluar, opens SplashScreen with extra mati set to "1".
        assertEquals("1", next.getStringExtra("mati"));
    }
}
