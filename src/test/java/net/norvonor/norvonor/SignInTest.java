/*
 * Covers sign-in: the intro pager with its dots, Facebook login and its outcomes, and the backend
 * calls of a first and a later session. Calls collects register, login and promo-code events from
 * the EventBus so a test can check which were sent and in what order. kinds turns the collected
 * events into class names, with promo codes kept as their strings. Tests launch MainActivity
 * through host and wait for either the login page or NorvonorActivity on top.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class SignInTest extends AppTest {
    /** What NorvonorActivity hands the service for the backend: register, log in, promo code use. */
    public static class Calls {
        /**
         * Synchronized so that additions from event posting and reads by the test do not
         * interleave; kinds copies it with toArray before walking it.
         */
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(RegisterEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(LoginEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(UsePromoEvent e) {
            // Only the code of a promo use is kept, so it shows up as a plain string in kinds.
            seen.add(e.promoCode);
        }
    }

    @Test
    public void introPagesWithDotsThenFacebookSignInOpensTheMainScreen() {
        MainActivity intro = (MainActivity) host.launch(MainActivity.class);
        await("login page", this::loginPage);
        ViewPager pager = intro.findViewById(R.id.viewPager);
        ViewGroup dots = intro.findViewById(R.id.viewPagerCountDots);
        // Three intro pages, one dot for each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        int green = intro.getResources().getColor(R.color.app_green);
        // After moving to the last page, only dot 2 has the app_green text color.
        pager.setCurrentItem(2);
        host.pump();
        for (int i = 0; i < 3; i++) {
            assertEquals("dot " + i, i == 2, ((TextView) dots.getChildAt(i)).getCurrentTextColor() == green);
        }
        intro.findViewById(R.id.login_button).performClick();
        await("main screen", () -> host.top() instanceof NorvonorActivity);
        // The token made by the login carries six permissions.
        assertEquals(6, AccessToken.getCurrentAccessToken().getPermissions().size());
    }

    @Test
    public void declinedPermissionsAreAskedAgainAndARevokedGrantLogsOut() {
        // A token granting user_photos alone is in place before launch, so the app goes straight
        // to the main screen.
        facebookToken("t1", "user_photos");
        host.launch(MainActivity.class);
        await("main screen", () -> host.top() instanceof NorvonorActivity);
        AccessToken granted = AccessToken.getCurrentAccessToken();
        assertEquals(Set.of("user_photos"), granted.getPermissions());
        assertTrue(granted.getDeclinedPermissions().isEmpty());

        // the grant revoked, as the app's own logout revokes it: the token no longer refreshes
        new GraphRequest(granted, "/me/permissions/", null, HttpMethod.DELETE, null).executeAsync();
        host.back();
        host.launch(MainActivity.class);
        await("login page", this::loginPage);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aCancelledSignInStaysOnTheLoginPage() {
        MainActivity intro = (MainActivity) host.launch(MainActivity.class);
        await("login page", this::loginPage);
        // the person backs out of Facebook's sign-in dialog
        shadowOf(intro).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        host.pump();
        // The intro activity stays on top, on its login page, and no token is set.
        assertSame(intro, host.top());
        assertTrue(loginPage());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void sessionRegistersThenLogsInOnTheNextStart() {
        // Registered before sign-in so every event of the first session is recorded.
        Calls calls = new Calls();
        EventBus.getDefault().register(calls);
        NorvonorActivity main = signIn();
        // A first session ends with the prefs dialog shown, the push token sent, a promo count of
        // 0 with no promo code stored, a user id and one DbUInfo row.
        await("session", () -> prefsDialog(main) != null && NorvonorUtils.getB("sentTokenToServer")
                && NorvonorUtils.getI("promoCount") == 0 && NorvonorUtils.getSP("promoCode") == null
                && NorvonorUtils.getSP("user_id") != null && DbUInfo.count(DbUInfo.class) == 1);
        assertTrue(List.of(NorvonorUtils.getSPA(NorvonorUtils.SP_JOB_CATS)).contains("Barista"));
        assertEquals("Robin", DbUInfo.first(DbUInfo.class).firstname);
        assertEquals(1, DbUserAttrs.count(DbUserAttrs.class));
        String token = NorvonorUtils.getAuthToken();
        List<String> first = kinds(calls.seen);
        // A first session registers and uses the WELCOME123 code, but never logs in.
        assertTrue(first.contains("RegisterEvent") && first.contains("WELCOME123") && !first.contains("LoginEvent"));

        // the main screen closed, and with it the app; then started again
        host.back();
        // Back on the main screen leaves no activity at all.
        assertNull(host.top());
        host.launch(MainActivity.class);
        // The restart is recognised by a new auth token, and every event after the first session's
        // must be a single LoginEvent.
        await("new session", () -> !token.equals(NorvonorUtils.getAuthToken()));
        assertEquals(List.of("LoginEvent"), kinds(calls.seen.subList(first.size(), calls.seen.size())));

        // the services started again while they run: they go on serving
        for (Class<?> service : List.of(NorvonorService.class, NorvonorDbService.class, NorvonorFbService.class)) {
            // Starting the running services again must not break the session: the search
            // preferences dialog still appears.
            host.top().startService(new Intent(host.top(), service));
        }
        host.pump();
        await("search preferences", () -> prefsDialog((NorvonorActivity) host.top()) != null);
    }

    /**
     * Copies the list with toArray before looping; strings stay as they are and other events
     * become their simple class names, so a RegisterEvent gives RegisterEvent and a promo code
     * gives WELCOME123.
     */
    private static List<String> kinds(List<Object> seen) {
        List<String> kinds = new ArrayList<>();
        for (Object o : seen.toArray()) {
            kinds.add(o instanceof String ? (String) o : o.getClass().getSimpleName());
        }
        return kinds;
    }
}
