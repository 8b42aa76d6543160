/*
 * Checks how failures reach the user: a server error answer shows as a toast, a session the
 * backend no longer knows logs out to the login page, and a missing network or a stopped backend
 * shows a snackbar whose action retries. The tests drive the app through Host and then read the
 * screen. The private helpers walk the decor view tree to find the shown snackbar's text and
 * action. After pressing the action, retry runs the host for a full second, because the retried
 * request's answer may or may not come.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorsTest extends AppTest {
    @Test
    public void anErrorAnswerShowsAToast() {
        // the server refuses to register an empty Facebook token
        facebookToken("");
        host.launch(MainActivity.class);
        // The toast must carry the server's own error text.
        await("toast", () -> "no fbaccess_token".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void plsRegisterLogsOutToTheLoginPage() {
        // a session from before the backend's restart: it no longer knows the user
        facebookToken("t1");
        NorvonorUtils.putSP("auth_token", "stale");
        NorvonorUtils.putSP("user_id", "u1");
        host.launch(MainActivity.class);
        await("login page", this::loginPage);
        // The logout clears the Facebook token and the stored auth token. Host.service answers
        // null only after pump has destroyed the service that the app stopped.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(NorvonorUtils.getAuthToken());
        assertNull(host.service(NorvonorService.class));
    }

    @Test
    public void noNetworkAndNoServerOfferRetry() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back once the offline case has been checked.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info the app sees itself as offline before it signs in.
        shadowOf(cm).setActiveNetworkInfo(null);
        NorvonorActivity main = signIn();
        String noInternet = main.getString(R.string.no_internet);
        await("no_internet", () -> noInternet.equals(snackbar(main)));
        // A retry while still offline must show the same no_internet text again.
        retry(main);
        assertEquals(noInternet, snackbar(main));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is back, a retry must leave no snackbar showing, so snackbar returns
        // null.
        retry(main);
        assertNull(snackbar(main));

        await("search preferences", () -> prefsDialog(main) != null);
        // From here the backend is unreachable, so saving the preferences gets no answer and must
        // show no_norvonor instead of the jobs fragment.
        host.stopBackend();
        prefsDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("no_norvonor", () -> main.getString(R.string.no_norvonor).equals(snackbar(main)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NorvonorFragment"));
        // the tabs, before there are jobs or chats to switch between
        main.findViewById(R.id.chatItem).performClick();
        main.findViewById(R.id.mainItem).performClick();
        // The retry comes after the two tab clicks, so the fragment must appear even after
        // switching tabs away and back.
        retry(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("NorvonorFragment"));
    }

    private void retry(Activity a) {
        // A snackbar must be showing, because find returns null when no shown view has the action
        // id.
        find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_action).performClick();
        // Runs a full second whatever happens, since the retried request may or may not be
        // answered.
        host.settle(1000);
    }

    /** The text of the snackbar that shows, or null. */
    private static String snackbar(Activity a) {
        View text = find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static View find(View v, int id) {
        // isShown also needs every ancestor to be visible, so a snackbar view that is gone but
        // still in the tree does not match.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        // Depth-first in child order, returning the first match. A view that is not a ViewGroup
        // fails the loop test at once, which ends the recursion at the leaves.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
