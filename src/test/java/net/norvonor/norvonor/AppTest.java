package net.norvonor.norvonor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the tests share: the host with the backend stand-in, and the way in as a person goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.InAustin.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() {
        InAustin.rural = false;
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * The device's geocoder placing every fix in Austin, Texas (Robolectric's ShadowGeocoder
     * answers only through the instance it was given).
     */
    @Implements(Geocoder.class)
    public static class InAustin {
        /** Out in the country: the address found has no state or city. */
        static boolean rural;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address austin = new Address(Locale.US);
            austin.setCountryCode("US");
            if (!rural) {
                austin.setAdminArea("Texas");
                austin.setLocality("Austin");
            }
            return List.of(austin);
        }
    }

    protected void await(String what, BooleanSupplier cond) {
        assertTrue(what, host.until(cond, 20000));
    }

    /** From MainActivity through "Log in with Facebook" to the main screen. */
    protected NorvonorActivity signIn() {
        host.launch(MainActivity.class);
        await("login button", () -> host.top().findViewById(R.id.login_button) != null);
        host.top().findViewById(R.id.login_button).performClick();
        await("main screen", () -> host.top() instanceof NorvonorActivity);
        return (NorvonorActivity) host.top();
    }

    /** Signs in and waits until the backend session stands: the search preferences are asked for. */
    protected NorvonorActivity signInAndRegister() {
        NorvonorActivity main = signIn();
        await("search preferences", () -> prefsDialog(main) != null);
        return main;
    }

    /** Signs in and saves the search preferences dialog (first category, 10 miles). */
    protected NorvonorActivity signInWithPrefs() {
        NorvonorActivity main = signInAndRegister();
        prefsDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("job cards", () -> cards(main) > 0);
        return main;
    }

    /** A Facebook sign-in kept from an earlier start: the stand-in's person, these declined permissions. */
    protected static void facebookToken(String token, String... declined) {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken(token, "100000000000001",
                Arrays.asList("email"), Arrays.asList(declined)));
    }

    /** True while MainActivity shows its intro pages and login button. */
    protected boolean loginPage() {
        ViewPager pager = host.top() instanceof MainActivity ? host.top().findViewById(R.id.viewPager) : null;
        return pager != null && pager.getAdapter() != null;
    }

    protected static AlertDialog prefsDialog(FragmentActivity a) {
        QuickPrefsFragment f = (QuickPrefsFragment) a.getSupportFragmentManager()
                .findFragmentByTag("fragment_quick_prefs");
        return f == null || f.getDialog() == null || !f.getDialog().isShowing()
                ? null : (AlertDialog) f.getDialog();
    }

    protected static int cards(Activity a) {
        View swipe = a.findViewById(R.id.swipeView);
        return swipe == null ? 0 : ((ViewGroup) swipe).getChildCount();
    }

    protected static String cardText(Activity a, int card, int id) {
        return ((TextView) ((ViewGroup) a.findViewById(R.id.swipeView)).getChildAt(card).findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens App settings from the drawer, taps each of the given switches and saves with Up. */
    protected void appSettings(NorvonorActivity main, int... switches) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_app_settings));
        host.pump();
        Activity settings = host.top();
        await("app settings", () -> text(settings, R.id.norvonorVersion).length() > 0);
        for (int id : switches) {
            settings.findViewById(id).performClick();
        }
        shadowOf(settings).clickMenuItem(android.R.id.home);
        await("main screen", () -> host.top() == main);
    }

    /** A push as Google Play services delivers it: extra "from" and the data, key then value. */
    protected void push(String from, String... data) {
        Intent intent = new Intent(host.top(), JGcmListenerService.class).putExtra("from", from);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.top().startService(intent);
        host.pump();
    }

    /** Up: a tap on the toolbar's navigation button. */
    protected void up(Activity a) {
        ViewGroup toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        host.pump();
    }

    /** A tap on the row at position of a list or grid. */
    protected void tap(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        host.pump();
    }

    /** What the backend stand-in answers the signed-in user for a GET of path. */
    protected static JsonObject backend(String path) {
        try (InputStreamReader in = new InputStreamReader(new URL(NorvonorUtils.makeUrl(path)
                + "?auth_token=" + NorvonorUtils.getAuthToken()).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
