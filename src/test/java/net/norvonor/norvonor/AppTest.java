package net.norvonor.norvonor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the tests share: the host with the backend stand-in, and the way in as a person goes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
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

    /** Signs in and saves the search preferences dialog (first category, 10 miles). */
    protected NorvonorActivity signInWithPrefs() {
        NorvonorActivity main = signIn();
        await("search preferences", () -> prefsDialog(main) != null);
        prefsDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("job cards", () -> cards(main) > 0);
        return main;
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

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
