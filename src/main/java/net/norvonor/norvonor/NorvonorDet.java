/*
 * Shows the details of one job, passed in as JSON in the "job" intent extra, as text fields plus a
 * five-page swipeable pager with a row of dot indicators. onCreate parses the job once into the
 * field j, which the pager adapter later reads when it builds each page's fragment. Touches on the
 * pager also go to a gesture detector, so a confirmed single tap closes the activity while swipes
 * still page normally. addDots must run after the adapter is set, because it sizes the dot row
 * from the adapter's count.
 */
package net.norvonor.norvonor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.DateFormat;

import net.norvonor.jlib.MsgUtils;

public class NorvonorDet extends AppCompatActivity {
    private GestureDetector tapGestureDetector;

    private ViewPager pager;
    private TextView dots[];
    private MyPagerAdapter pagerAdapter;
    private DbJobs j;
    private boolean showOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_norvonor_det);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();

        // getExtras() is used without a null check, so the starting intent must carry extras;
        // showOnly falls back to false when that key is absent.
        showOnly = getIntent().getExtras().getBoolean("showOnly",false);

        // get job details
        String sj = getIntent().getExtras().getString("job");
        // Gson fills DbJobs fields by matching JSON names; j must be non-null here because every
        // view below and every pager page dereferences it.
        j = new Gson().fromJson(sj,DbJobs.class);

        TextView tv = (TextView)findViewById(R.id.bizName);
        tv.setText(j.name);

        tv = (TextView)findViewById(R.id.jobTitle);
        tv.setText(j.title);

        tv = (TextView)findViewById(R.id.jobDesc);
        tv.setText(j.longdesc);

        tv = (TextView)findViewById(R.id.jobDist);
        String radiusu = NorvonorUtils.getSP("radiusu","mi");
        // The dist_away format gets the distance first and the unit second; the unit comes from
        // the "radiusu" preference and defaults to "mi", so a distance of 3.2 with no saved unit
        // fills the string with 3.2 and "mi".
        tv.setText(String.format(getResources().getString(R.string.dist_away),j.distance,radiusu));

        tv = (TextView)findViewById(R.id.jobPosted);
        // dtstamp goes to Date(long), so it is read as milliseconds since the epoch and shown in
        // the device's default locale format.
        tv.setText(String.format(getResources().getString(R.string.posted_on), DateFormat.getDateTimeInstance().format(new java.util.Date(j.dtstamp))));

        MsgUtils.d(String.format("sj: %s, dtstamp: %d",sj,j.dtstamp));

        // detail pages
        pager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // a single tap on the pager closes the details
        tapGestureDetector = new GestureDetector(this, new TapGestureListener());

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector so it can tell a tap from a swipe; returning
                // false leaves the event unconsumed, so the ViewPager still scrolls.
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        addDots();
    }

    public void addDots() {
        // create all paginated page dots for a dot count display
        dots = new TextView[pagerAdapter.getCount()];
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        for ( int i = 0; i < pagerAdapter.getCount(); i++ ) {
            dots[i] = new TextView( this );
            dots[i].setText( Html.fromHtml("&#8226;") );
            dots[i].setTextSize(30);
            dots[i].setTextColor( getResources().getColor( android.R.color.darker_gray) );
            dotsLayout.addView(dots[i]);
        }

        // make first dot active
        dots[0].setTextColor( getResources().getColor( R.color.app_green) );

        // register listener for when page changes state
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // All dots are reset to gray before the selected one is colored, so exactly one dot
            // stays green after each change.
            @Override
            public void onPageSelected(int position) {
                //loop through dots
                for ( int i = 0; i < pagerAdapter.getCount(); i++ ) {
                    // and make them inactive
                    dots[i].setTextColor( getResources().getColor( android.R.color.darker_gray) );
                }
                // now change the color
                dots[position].setTextColor(getResources().getColor(R.color.app_green));
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
     * only for a page whose fragment does not exist yet.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            switch(pos) {
                case 0:
                    fragment = PhotoFragment.newInstance(NorvonorUtils.makeUrl(j.pictureurl));
                    break;

                case 1:
                    fragment = IntroFragment.newInstance(j.bizid);
                    break;

                case 2:
                    fragment = FtFragment.newInstance(j.fulltime,j.salary,j.startdate);
                    break;

                case 3:
                    fragment = LocationFragment.newInstance(j.bizid);
                    break;

                case 4:
                    fragment = BizLinksFragment.newInstance(j.bizid);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem; any position without a case returns a
            // null fragment.
            return 5;
        }
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap is reported only after the double-tap timeout passes with no
            // second tap, so swipes and double taps do not close the screen.
            finish();
            return true;
        }
    }
}
