/*
 * Shows two history tabs in a ViewPager, deposits at position 0 and transactions at position 1,
 * and lets the user pick a date from the options menu. The menu item opens a DatePickerDialog
 * seeded with today. When a date is set, the listener builds a year/month/day string and passes
 * it, with the base URL and device id, to FGetdata on a new fragment of the type that matches the
 * current tab.
 */
package id.co.dranofen.arbmobile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

import java.util.Calendar;

public class histori extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private String DEVICE_ID;
    private String myURL = null;
    Fragmenthistoritransaksi fragx;
    FragmentHistoriSaldo frag;

    /**
     * Static, so the last seeded or picked date is shared by every instance of this screen;
     * month_x holds a zero-based month after seeding and a one-based month after a pick.
     */
    static int date_x;
    static int month_x;
    static int year_x;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histori);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container_histori);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabhistori);
        tabLayout.setupWithViewPager(mViewPager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuhistori, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuhistori_tanggal) {

            Calendar c = Calendar.getInstance();
            year_x = c.get(Calendar.YEAR);
            month_x = c.get(Calendar.MONTH);
            date_x = c.get(Calendar.DAY_OF_MONTH);
            // The picker opens on today each time, not on the last picked date.
            new DatePickerDialog(histori.this, dpiclistener, year_x, month_x, date_x).show();
        }
        return super.onOptionsItemSelected(item);
    }

    private DatePickerDialog.OnDateSetListener dpiclistener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            year_x=year;
            // DatePicker months are zero-based, so January arrives as 0 and is sent as 1.
            month_x=monthOfYear+1;
            date_x=dayOfMonth;

            // Parts are joined without zero padding, so monthOfYear 0 and day 5 give year/1/5.
            String tgl=year_x+"/"+month_x+"/"+date_x;

            myURL = getResources().getString(R.string.BaseUrl);
            DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // The current tab decides which fragment type receives the query; positions follow
            // getItem's order.
            int pos = mViewPager.getCurrentItem();
            mSectionsPagerAdapter.getItem(pos);

            switch (pos){
                case 0:
                    // FGetdata is called on a newly built instance, with this activity passed in
                    // as the context.
                    frag=new FragmentHistoriSaldo();
                    frag.FGetdata(histori.this,myURL, DEVICE_ID,tgl);
                    break;
                case 1:
                    fragx=new Fragmenthistoritransaksi();
                    fragx.FGetdata(histori.this,myURL, DEVICE_ID,tgl);
                    break;
            }

        }
    };

    /**
     * Supplies the two tabs; getCount limits positions to 0 and 1, so getItem and getPageTitle
     * never fall through to their null defaults, and titles must keep getItem's order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position){
                case 0:
                    fragment= new FragmentHistoriSaldo();
                    break;
                case 1:
                    fragment= new Fragmenthistoritransaksi();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {

            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String titles = null;
            switch (position) {
                case 0:
                    titles = "Deposit";
                    break;
                case 1:
                    titles = "Transaksi";
                    break;
            }
            return titles;
        }


    }
}
