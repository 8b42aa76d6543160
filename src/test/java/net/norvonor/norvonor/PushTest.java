/*
 * Drives the signed-in app through push registration, topic subscription and incoming push
 * messages. It reads results back from the topic set in the gms-stub preferences, the shadow
 * notification manager and the local tables. Each test starts from signInWithPrefs, then either
 * changes settings through the drawer and discovery screens or feeds payloads through push. push
 * is called with the sender or topic first, then payload keys and values in pairs. Topic names are
 * built as country-state-city-category, so a place without state or city leaves empty segments
 * between the dashes.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 (push messages) and 11 (push registration and topics). */
public class PushTest extends AppTest {
    /**
     * Sender of direct pushes to this device; topic pushes pass a topic path in its place.
     */
    private static final String SENDER = "492837610554";
    /**
     * Bar is the category after the first search preferences, so its topic is the one expected
     * right after sign-in.
     */
    private static final String BAR = "/topics/us-texas-austin-bar";
    private static final String BARISTA = "/topics/us-texas-austin-barista";
    private static final String KITCHEN = "/topics/us-texas-austin-kitchen";
    /** Job 114 of the backend's seed: a bar job in Chicago. */
    private static final String CHICAGO_BARTENDER = "6989655f-344d-4ec9-9246-961c399220e7";

    /**
     * Robolectric's application, used here for system services and for the preferences that
     * subscribed() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationSendsTokenAndSubscribesTopicOfPlaceAndEachCategory() {
        NorvonorActivity main = signInWithPrefs();
        await("token sent", () -> NorvonorUtils.getB("sentTokenToServer"));
        // With only the Bar category stored, exactly one topic must be subscribed, and only after
        // the token has gone to the server.
        await("topic", () -> subscribed().equals(Collections.singleton(BAR)));

        // Discovery settings: Barista and Kitchen instead of Bar
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selecting the drawer item starts discovery settings; host.top returns it once pumped.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_disco_settings));
        host.pump();
        Activity disco = host.top();
        disco.findViewById(R.id.jobCatSelect).performClick();
        host.pump();
        ListView cats = host.top().findViewById(R.id.selectJobCat);
        // Row 0 is Bar, so tapping it unchecks the current category, while rows 2 and 3 check
        // Barista and Kitchen, as the expected topics below show; the position is passed as the
        // row id too.
        for (int i : new int[] {0, 2, 3}) {
            cats.performItemClick(cats.getChildAt(i), i, i);
        }
        // Done confirms the picker, but the new topics are awaited only after Up leaves discovery
        // settings.
        shadowOf(host.top()).clickMenuItem(R.id.done);
        host.pump();
        shadowOf(disco).clickMenuItem(android.R.id.home);
        // Both the live subscriptions and the stored topicName list must equal exactly Barista and
        // Kitchen, so Bar must be gone from each.
        Set<String> wanted = new HashSet<>(Arrays.asList(BARISTA, KITCHEN));
        await("topics subscribed and stored", () -> subscribed().equals(wanted)
                && wanted.equals(new HashSet<>(Arrays.asList(NorvonorUtils.getSPA("topicName")))));
    }

    @Test
    public void topicOfAPlaceWithoutStateOrCity() {
        // With InAustin.rural set, the expected topic has empty state and city segments: us---bar.
        InAustin.rural = true;
        signInWithPrefs();
        await("topic", () -> subscribed().equals(Collections.singleton("/topics/us---bar")));
    }

    @Test
    public void messagePushIsStoredAndNotifiedPerUserFlag() {
        NorvonorActivity main = signInWithPrefs();
        main.findViewById(R.id.apply).performClick();
        await("applied", () -> DbAccepts.count(DbAccepts.class) == 0);
        // The first job stored with state=1 gives the juuid that keys the Accept and both Message
        // pushes, so all of them refer to one chat.
        String juuid = DbJobs.find(DbJobs.class, "state=1").get(0).juuid;
        push(SENDER, "title", "Accept", "juuid", juuid);
        // An Accept push for that job creates exactly one chat row before any message arrives.
        await("chat", () -> DbChat.count(DbChat.class) == 1);

        // message notifications are off after the first search preferences

        push(SENDER, "title", "Message", "juuid", juuid, "message", "Come by at 10",
                "mdate", "1718000000000", "muuid", "m-1");
        // The message is stored in DbChatHistory under its muuid even while message notifications
        // are off, and nothing is posted.
        assertEquals("Come by at 10", DbChatHistory.find(DbChatHistory.class, "muuid=?", "m-1").get(0).msg);
        assertEquals(null, notification());

        // Once appSettings flips newMsgsPref, a second message with a new muuid is notified with
        // its own text.
        appSettings(main, R.id.newMsgsPref);
        push(SENDER, "title", "Message", "juuid", juuid, "message", "Are you free?",
                "mdate", "1718000001000", "muuid", "m-2");
        assertEquals("Are you free?", notification());
    }

    @Test
    public void topicPushNotifiesForWantedTopicsAndUnsubscribesOthers() throws IOException {
        NorvonorActivity main = signInWithPrefs();
        await("topics", () -> subscribed().contains(BAR));
        // Job notifications are switched on first, so a push on the subscribed Bar topic shows its
        // message.
        appSettings(main, R.id.newJobsPref);
        push(BAR, "title", "topic", "message", "New bar job");
        assertEquals("New bar job", notification());

        // a topic still subscribed from an earlier category
        GcmPubSub.getInstance(app).subscribe(null, KITCHEN, null);
        // Kitchen is not a wanted category, so its push makes the app unsubscribe it and posts
        // nothing: the only notification still reads New bar job.
        push(KITCHEN, "title", "topic", "message", "New kitchen job");
        await("kitchen dropped", () -> !subscribed().contains(KITCHEN));
        assertEquals("New bar job", notification());

        // the stored topics as one plain string
        NorvonorUtils.putSP("topicName", BAR);
        // The same check must hold when topicName is stored as one plain string instead of a list:
        // Kitchen is dropped again and Bar still notifies.
        GcmPubSub.getInstance(app).subscribe(null, KITCHEN, null);
        push(KITCHEN, "title", "topic", "message", "Another kitchen job");
        await("kitchen dropped again", () -> !subscribed().contains(KITCHEN));
        push(BAR, "title", "topic", "message", "Another bar job");
        assertEquals("Another bar job", notification());
    }

    @Test
    public void topicPushLoadsJobsWhenNonePending() {
        // Fine location is granted so the simulated fix below can reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NorvonorActivity main = signInWithPrefs();
        // Rejects the top card until none is left, with five taps as a bound so the loop ends even
        // if cards remain.
        for (int i = 0; i < 5 && cards(main) > 0; i++) {
            main.findViewById(R.id.reject).performClick();
        }
        await("none pending", () -> cards(main) == 0 && DbRejects.count(DbRejects.class) == 0);
        // the phone's first fix is in Chicago, where the server has another bar job
        Location chicago = new Location(LocationManager.GPS_PROVIDER);
        chicago.setLatitude(41.88);
        chicago.setLongitude(-87.63);
        // The shadow location manager hands the Chicago fix to the app's location listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(chicago);
        // With no card pending, a Bar push makes the app load jobs for the current place, giving
        // exactly one new card: the Chicago job, stored with state 0.
        push(BAR, "title", "topic", "message", "New bar job");
        await("new card", () -> cards(main) == 1);
        assertEquals(1, DbJobs.count(DbJobs.class, "state=0 and juuid=?", new String[] {CHICAGO_BARTENDER}));
    }

    /**
     * Topics kept in the gms-stub preferences under topics; an empty set when nothing was ever
     * subscribed.
     */
    private Set<String> subscribed() {
        return app.getSharedPreferences("gms-stub", Context.MODE_PRIVATE)
                .getStringSet("topics", Collections.<String>emptySet());
    }

    /** The text of the notification shown, or null. */
    private String notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Null when nothing was posted; otherwise only the first notification in the shadow
        // manager's list is read, by its EXTRA_TEXT.
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
