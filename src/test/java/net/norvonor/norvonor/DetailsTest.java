/*
 * Opens the details screen from the top card's picture and walks its pager pages, checking texts
 * from the stored job and from the business answer. The first test closes the screen with a tap
 * and expects both cards still there. The second stops the server, posts BizResponse events by
 * hand on the default EventBus, and checks that only the answer for the screen's own business is
 * used.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.text.DateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/** Job 7: the job details behind a card's picture. */
public class DetailsTest extends AppTest {
    @Test
    public void theCardPictureOpensTheJobsDetailsAndATapClosesThem() {
        NorvonorActivity main = signInWithPrefs();
        ((ViewGroup) main.findViewById(R.id.swipeView)).getChildAt(0).findViewById(R.id.imgCover).performClick();
        host.pump();
        Activity det = host.top();
        assertTrue(det instanceof NorvonorDet);
        assertEquals("Bartender", text(det, R.id.jobTitle));
        assertEquals("South Lamar Taproom", text(det, R.id.bizName));
        assertEquals("Pour beer and mix simple cocktails; know the taps by heart within a month.", text(det, R.id.jobDesc));
        assertEquals("0.7 mi away", text(det, R.id.jobDist));
        // The expected text is formatted with the default DateFormat, so it matches whatever
        // locale and time zone the run uses.
        assertEquals("Posted on " + DateFormat.getDateTimeInstance().format(new Date(1717700000000L)), text(det, R.id.jobPosted));
        // The photo loads asynchronously through Picasso, and the business intro comes from a
        // server answer, so both are awaited.
        await("photo", () -> ((ImageView) det.findViewById(R.id.photo)).getDrawable() != null);
        await("business intro", () -> text(det, R.id.bizIntro).equals("Craft beer bar with forty taps and a patio."));
        assertEquals("Open 3pm to 2am, live music on weekends.", text(det, R.id.bizDesc));

        ViewPager pager = det.findViewById(R.id.viewPager);
        // Page 2 holds the job's terms, page 3 the map, and page 4 the business links.
        pager.setCurrentItem(2);
        host.pump();
        assertEquals("Fulltime:Yes", text(det, R.id.fullTime));
        assertEquals("Salary:$10/hr + tips", text(det, R.id.salary));
        assertEquals("Start Date:Immediately", text(det, R.id.start));
        pager.setCurrentItem(3);
        host.pump();
        // DbLocation keeps the position as floats
        assertEquals("Map: " + (double) 30.2544f + ", " + (double) -97.7637f, ((MapView) det.findViewById(R.id.map)).getText());
        TextView dot = (TextView) ((ViewGroup) det.findViewById(R.id.viewPagerCountDots)).getChildAt(3);
        // The fourth dot turns green while page 3 is shown.
        assertEquals(det.getResources().getColor(R.color.app_green), dot.getCurrentTextColor());
        pager.setCurrentItem(4);
        host.pump();
        assertEquals("https://facebook.example/south-lamar-taproom", link(det, R.id.facebookUrl));
        assertEquals("https://south-lamar-taproom.example", link(det, R.id.websiteUrl));
        // the business was fetched once, for the intro; the map and links pages read it stored
        assertEquals(1, DbBizInfo.count(DbBizInfo.class));

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A down followed by an up 50 ms later at the same point, with no move, counts as a tap,
        // which closes the details. No card was swiped away, so two remain.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        await("back on the cards", () -> host.top() == main);
        assertEquals(2, cards(main));
    }

    @Test
    public void detailPagesWaitForTheirOwnBusinessAcrossPageChanges() {
        NorvonorActivity main = signInWithPrefs();
        // the business's answer is late: the server is gone
        host.stopBackend();
        ((ViewGroup) main.findViewById(R.id.swipeView)).getChildAt(0).findViewById(R.id.imgCover).performClick();
        host.pump();
        Activity det = host.top();
        ViewPager pager = det.findViewById(R.id.viewPager);
        // the pages' views go and come back while their answer is awaited
        for (int page : new int[] {4, 0, 4, 0}) {
            // Jumps without smooth scrolling are immediate, and pages 0 and 4 are far enough apart
            // that the default offscreen limit of one page destroys the far end's views.
            pager.setCurrentItem(page, false);
            host.pump();
        }
        // an answer for another business's details screen
        EventBus.getDefault().post(biz("zilker-creek-cafe", "Espresso bar by the creek."));
        // An answer for another bizid leaves the intro empty.
        assertEquals("", text(det, R.id.bizIntro));
        EventBus.getDefault().post(biz("south-lamar-taproom", "Craft beer bar with forty taps and a patio."));
        assertEquals("Craft beer bar with forty taps and a patio.", text(det, R.id.bizIntro));
        // Only the matching answer is stored, so the table holds one business.
        assertEquals(1, DbBizInfo.count(DbBizInfo.class));
    }

    /**
     * Builds a BizResponse with only bizid and about set, enough for the intro text.
     */
    private static BizResponse biz(String bizid, String about) {
        BizResponse answer = new BizResponse();
        answer.biz = new DbBizInfo();
        answer.biz.bizid = bizid;
        answer.biz.about = about;
        return answer;
    }

    private static String link(Activity a, int id) {
        Spanned text = (Spanned) ((TextView) a.findViewById(id)).getText();
        // Reads the URL of the first link span.
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }
}
