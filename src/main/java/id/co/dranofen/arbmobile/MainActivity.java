/*
 * Home screen. It titles the action bar with the reseller name and subtitles it with the stored
 * balance, shows three product tabs in a ViewPager tied to a TabLayout, and starts ServiceGetMsg.
 * The options menu opens one screen per item, and the exit item goes to SplashScreen carrying the
 * extra mati set to "1".
 */
package id.co.dranofen.arbmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The cast works only if GlobalVariable is the application class this app runs with;
        // otherwise it throws ClassCastException.
        GlobalVariable mApp = ((GlobalVariable) getApplicationContext());
        // A name passed in the launching intent takes priority over the stored one. If both are
        // null, the title stays at its default.
        String namars = getIntent().getStringExtra("EXTRA_NAMARS");
        if (namars == null) {
            namars = mApp.getNamareseller();
        }
        if (namars != null) getSupportActionBar().setTitle(namars);
        // A null balance passed to setSubtitle removes the subtitle line.
        getSupportActionBar().setSubtitle(mApp.getFsaldo());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle, so its cases must match
        // getItem's.
        tabLayout.setupWithViewPager(mViewPager);

        // Runs every time this activity is created, including after recreation.
        startService(new Intent(this, ServiceGetMsg.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for IDs not handled below, which then go to the superclass, which returns
        // false if nothing else claims them.
        Intent xintent = null;
        switch (item.getItemId()) {
            case R.id.menu_histori:
                xintent = new Intent(MainActivity.this, histori.class);
                break;
            case R.id.menu_profile:
                xintent = new Intent(MainActivity.this, profile.class);
                break;
            case R.id.menu_kontak:
                xintent = new Intent(MainActivity.this, kontak.class);
                break;
            case R.id.menu_pricelist:
                xintent = new Intent(MainActivity.this, pricelist.class);
                break;
            case R.id.menu_regdownline:
                xintent = new Intent(MainActivity.this, regdownline.class);
                break;
            case R.id.menu_listdownline:
                xintent = new Intent(MainActivity.this, listdownline.class);
                break;
            case R.id.menu_inbox:
                xintent = new Intent(MainActivity.this, inbox.class);
                break;
            case R.id.menu_bayarpln:
                xintent = new Intent(MainActivity.this, BayarPLN.class);
                break;
            case R.id.menu_tokenpln:
                xintent = new Intent(MainActivity.this, belitokenpln.class);
                break;
            case R.id.menu_bpjs:
                xintent = new Intent(MainActivity.this, bayarbpjs.class);
                break;
            case R.id.menu_pdam:
                xintent = new Intent(MainActivity.this, bayarpdam.class);
                break;
            case R.id.menu_tv:
                xintent = new Intent(MainActivity.this, bayartv.class);
                break;
            case R.id.menu_hppasca:
                xintent = new Intent(MainActivity.this, bayarhppasca.class);
                break;
            case R.id.menu_finance:
                xintent = new Intent(MainActivity.this, bayarfinance.class);
                break;
            case R.id.menu_keluar:
                xintent = new Intent(MainActivity.this, SplashScreen.class);
                // Exit goes through SplashScreen with this flag rather than finishing here.
                xintent.putExtra("mati", "1");
                break;
        }
        if (xintent != null) {
            startActivity(xintent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position exists yet in the
     * FragmentManager, so each tab's fragment is built once and then reused.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            // Position 0 is Pulsa, 1 is Game and 2 is Deposit; getPageTitle uses the same order.
            switch (position){
                case 0:
                    fragment= new FragmentPulsa();
                    break;
                case 1:
                    fragment= new FragmentGame();
                    break;
                case 2:
                    fragment= new FragmentTiketDeposit();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {

            // Must match the cases in getItem and getPageTitle; a position without a case would
            // return a null fragment and a null title.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String titles = null;
            switch (position) {
                case 0:
                    titles = "Pulsa";
                    break;
                case 1:
                    titles = "Game";
                    break;
                case 2:
                    titles = "Deposit";
                    break;
            }
            return titles;
        }
    }
}
