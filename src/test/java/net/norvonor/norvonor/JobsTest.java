/*
 * Covers the job flow: the search preferences dialog, the job cards it brings, apply and pass,
 * loading the next page, share and rewind. Each test signs in through the shared helpers and then
 * clicks the dialog and card buttons. It checks both the screen and the local records: the DbJobs
 * states, the DbAccepts and DbRejects rows held for the server, DbUserAttrs, and the shared
 * preferences. NoCategories changes the server's category answer on the EventBus. Host clears the
 * bus's default instance for each run, so its registration ends with the test. drag stands in for
 * a finger swipe on the card view.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Arrays;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (search preferences), 4 (job cards), 5 (apply / pass) and 6 (share, rewind). */
public class JobsTest extends AppTest {
    @Test
    public void searchPreferencesAreSavedAndBringTheirJobs() {
        NorvonorActivity main = signInChoosing("Barista");
        AlertDialog dialog = prefsDialog(main);
        // Switching to km and setting the seek bar to 5 must update the label to "5 km". The same
        // choice later shows up as sradius 5 and radiusu "km".
        dialog.findViewById(R.id.inKm).performClick();
        ((SeekBar) dialog.findViewById(R.id.discoSeek)).setProgress(5);
        assertEquals("5 km", ((TextView) dialog.findViewById(R.id.discoDist)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("job cards", () -> cards(main) > 0);
        // Saving closes the dialog, so prefsDialog finds none.
        assertNull(prefsDialog(main));
        assertEquals("Morning Barista", cardText(main, 0, R.id.jobTitle));
        assertEquals(1, cards(main));
        // The choice is also stored locally, not only sent to the server.
        DbUserAttrs stored = DbUserAttrs.first(DbUserAttrs.class);
        assertEquals("Barista", stored.jobcat);
        assertEquals(5, stored.sradius);
        assertEquals("km", NorvonorUtils.getSP("radiusu"));
    }

    @Test
    public void saveWithoutACategoryOnlyToasts() {
        // With priority 1, this subscriber gets JobCats before subscribers at the default priority
        // and empties the list they then see.
        EventBus.getDefault().register(new NoCategories());
        NorvonorActivity main = signIn();
        await("search preferences", () -> prefsDialog(main) != null);
        prefsDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no category, saving only toasts. A second of running must leave the dialog open and
        // no job stored.
        assertEquals(main.getString(R.string.choose_category), ShadowToast.getTextOfLatestToast());
        host.settle(1000);
        assertNotNull(prefsDialog(main));
        assertEquals(0, DbJobs.count(DbJobs.class));
    }

    @Test
    public void cardsNearTheLocationThenTheRefreshViewLoadsMoreAfterAMove() throws ReflectiveOperationException {
        // Granted before sign-in, so the first cards come from the device's location rather than
        // the fallback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NorvonorActivity main = signInWithPrefs();
        assertEquals(2, cards(main));
        assertEquals("Bartender", cardText(main, 0, R.id.jobTitle));
        assertEquals("South Lamar Taproom", cardText(main, 0, R.id.bizName));
        assertEquals("Barback", cardText(main, 1, R.id.jobTitle));
        // getNext reads 105 after the first page and 114 after the move, so the refresh in Chicago
        // changes it.
        assertEquals(105, NorvonorUtils.getNext(main));
        // Passing both cards leaves none, and the ViewSwitcher shows the refresh view instead of
        // the jobs view.
        main.findViewById(R.id.reject).performClick();
        main.findViewById(R.id.reject).performClick();
        ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.jobsFragment).getParent();
        assertEquals(main.findViewById(R.id.refreshFragment), switcher.getCurrentView());
        host.settle(1000);
        // After a second, no stored job is still in state 0.
        assertEquals(0, DbJobs.count(DbJobs.class, "state=0", null));

        LocationManager lm = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
        // A fix from the best enabled provider, stamped now so that it counts as current.
        Location chicago = new Location(lm.getBestProvider(new Criteria(), true));
        chicago.setLatitude(41.8781);
        chicago.setLongitude(-87.6298);
        chicago.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(chicago);
        host.pump();
        // Robolectric draws no frames, so the pull's own animation never ends: the host runs the
        // refresh listener that the app gave the layout.
        SwipeRefreshLayout pull = main.findViewById(R.id.refreshFragment);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        await("a job in Chicago", () -> cards(main) == 1);
        assertEquals("Lakeshore Grill", cardText(main, 0, R.id.bizName));
        // A new card brings the switcher back to the jobs view.
        assertEquals(main.findViewById(R.id.jobsFragment), switcher.getCurrentView());
        assertEquals(114, NorvonorUtils.getNext(main));
    }

    @Test
    public void applyAndPassAreHeldUntilTheServerHasThem() {
        NorvonorActivity main = signInWithPrefs();
        View swipe = main.findViewById(R.id.swipeView);
        // A drag to the right over 0.6 of the width counts as apply: job 104 turns state 1 and one
        // DbAccepts row is held.
        drag(swipe, swipe.getWidth() * 0.6f);
        assertEquals(1, cards(main));
        assertEquals(1, DbJobs.find(DbJobs.class, "jobid=104").get(0).state);
        assertEquals(1, DbAccepts.count(DbAccepts.class));
        // Pass marks job 105 with state 2 and holds one DbRejects row.
        main.findViewById(R.id.reject).performClick();
        assertEquals(2, DbJobs.find(DbJobs.class, "jobid=105").get(0).state);
        assertEquals(1, DbRejects.count(DbRejects.class));
        // The held rows are deleted only once the server has them.
        await("sent and deleted", () -> DbAccepts.count(DbAccepts.class) + DbRejects.count(DbRejects.class) == 0);
    }

    @Test
    public void heldSelectsStayWhileTheServerIsUnreachable() {
        NorvonorActivity main = signInWithPrefs();
        // Stopped before apply, so sending the accept fails.
        host.stopBackend();
        main.findViewById(R.id.apply).performClick();
        await("no server", () -> main.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.no_norvonor), text(main, android.support.design.R.id.snackbar_text));
        // The failed send keeps the held accept with the top job's juuid.
        assertEquals(1, DbAccepts.count(DbAccepts.class));
        assertEquals("662cd492-cfa1-4685-83f5-0e650ec8f30d", DbAccepts.first(DbAccepts.class).juuid);
    }

    @Test
    public void belowFourPendingJobsTheNextPageIsLoaded() {
        NorvonorActivity main = signInChoosing("Floor");
        prefsDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first page stores 5 jobs but shows 3 cards.
        await("job cards", () -> cards(main) == 3);
        assertEquals("Server", cardText(main, 0, R.id.jobTitle));
        assertEquals(5, DbJobs.count(DbJobs.class));
        assertEquals(121, NorvonorUtils.getNext(main));
        // After one apply, 4 of the 5 stored jobs are still untouched, which is not below four, so
        // 1.5 seconds bring no new page and the count stays 5.
        main.findViewById(R.id.apply).performClick();
        host.settle(1500);
        assertEquals(5, DbJobs.count(DbJobs.class));
        // The pass leaves 3 untouched jobs, which is below four, so the next page arrives: next
        // becomes 125 and the table grows to 9.
        main.findViewById(R.id.reject).performClick();
        await("second page", () -> NorvonorUtils.getNext(main) == 125);
        assertEquals(9, DbJobs.count(DbJobs.class));
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.apply).performClick();
        }
        // Three more applies bring a card from the second page to the top.
        assertEquals("Banquet Server", cardText(main, 0, R.id.jobTitle));
    }

    @Test
    public void shareSendsTheTopJobAndRewindIsNotAvailable() {
        NorvonorActivity main = signInWithPrefs();
        main.findViewById(R.id.share).performClick();
        host.pump();
        // No activity of the app handles ACTION_SEND, so Host records the intent in outside, and
        // the last entry is the share.
        Intent share = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from share_job with the name and the top job's juuid.
        assertEquals(main.getString(R.string.share_job, "Robin", "662cd492-cfa1-4685-83f5-0e650ec8f30d"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.rewind).performClick();
        host.pump();
        // The rewind notice is a DialogFragment tagged "tag". Showing it must leave both cards in
        // place.
        AlertDialog rewind = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
        assertTrue(rewind.isShowing());
        assertEquals("Feature not available", ((TextView) rewind.findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, cards(main));
    }

    /** The server answers no job categories. */
    public static class NoCategories {
        @Subscribe(priority = 1)
        public void on(JobCats cats) {
            // Runs before the app's own handler sees the event, so the app gets an empty array and
            // never a null one.
            cats.cats = new String[0];
        }
    }

    /** Signs in and picks the category in the search preferences dialog. */
    private NorvonorActivity signInChoosing(String category) {
        NorvonorActivity main = signIn();
        await("search preferences", () -> prefsDialog(main) != null);
        Spinner cats = prefsDialog(main).findViewById(R.id.chooseCat);
        // The category must be in the stored category list, because its index there becomes the
        // spinner selection.
        cats.setSelection(Arrays.asList(NorvonorUtils.getSPA(NorvonorUtils.SP_JOB_CATS)).indexOf(category));
        return main;
    }

    /** A finger put down in the middle of the view and moved right by dx. */
    private static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // Down at the center, then five moves 20 ms apart of dx/5 each, then up at t+120. For a
        // width of 1000 and dx of 600, x goes 500, 620, 740, 860, 980, 1100.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
