/*
 * Exercises the navigation drawer, discovery settings with its job-category picker, and app
 * settings by clicking real views of launched activities. Each test checks both what the screens
 * show and what reaches the backend or the local tables. A screen is launched from the signed-in
 * NorvonorActivity, its controls are changed, and it is left with up; the test then waits for the
 * backend's uprops and the DbJobs table to reflect the change. Helpers open and confirm the
 * category picker, apply to the top card, and check that every stored job belongs to one category.
 * PromoStored listens on the EventBus for the promo store's success event.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

/** Jobs 12 (drawer), 14 (discovery settings) and 15 (app settings). */
public class SettingsTest extends AppTest {
    @Test
    public void drawerShowsUserAndOpensProfileSettingsAndHelp() {
        NorvonorActivity main = signInWithPrefs();
        main.findViewById(R.id.sliderItem).performClick();
        // Robolectric draws no frames, so the host draws them while the drawer slides open.
        View screen = main.getWindow().getDecorView();
        // Bitmap the size of the window, reused on every poll of the await below.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        await("drawer open", () -> {
            screen.draw(canvas);
            return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
        });
        // Name and photo are awaited rather than asserted, as they may arrive after the drawer is
        // open.
        await("user name", () -> text(main, R.id.userName).equals("Robin Ellery"));
        await("user photo", () -> ((ImageView) main.findViewById(R.id.userPic)).getDrawable() != null);
        main.findViewById(R.id.profile).performClick();
        host.pump();
        assertTrue(host.top() instanceof ProfileActivity);
        // Going back after each check keeps main under the next activity, so host.top always shows
        // the screen the menu item just started.
        host.back();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the drawer menu's item handler as a tap would.
        menu.performIdentifierAction(R.id.nav_disco_settings, 0);
        host.pump();
        assertTrue(host.top() instanceof DiscoSettings);
        host.back();
        menu.performIdentifierAction(R.id.nav_app_settings, 0);
        host.pump();
        assertTrue(host.top() instanceof AppSettings);
        host.back();
        menu.performIdentifierAction(R.id.nav_help, 0);
        host.pump();
        // Help leaves the app, so its ACTION_VIEW intent is the last one in host.outside, carrying
        // the help_link string as data.
        Intent help = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.help_link), help.getDataString());
    }

    @Test
    public void discoverySettingsSaveRadiusAndCategoryAndReloadJobs() {
        NorvonorActivity main = signInWithPrefs();
        Activity disco = host.launch(new Intent(main, DiscoSettings.class));
        // The first search preferences give a 10 mi radius, the place Austin,Texas and the Bar
        // category.
        assertEquals("10 mi", text(disco, R.id.discoDist));
        assertEquals("Austin,Texas", text(disco, R.id.discoLoc));
        assertEquals("Bar", text(disco, R.id.catText));
        ((SeekBar) disco.findViewById(R.id.discoSeek)).setProgress(30);
        JobCatActivity cats = openCategories(disco);
        // Row 0 unchecks Bar and row 3 checks Kitchen, leaving Kitchen as the only category.
        tap(cats.findViewById(R.id.selectJobCat), 0);
        tap(cats.findViewById(R.id.selectJobCat), 3);
        done(cats);
        assertEquals("Kitchen", text(disco, R.id.catText));
        // The radius set before opening the picker is still 30 after it closes, so discovery
        // settings keeps unsaved changes across the picker.
        assertEquals(30, ((SeekBar) disco.findViewById(R.id.discoSeek)).getProgress());
        // Leaving by up saves: uprops must get sradius 30 and jobcat Kitchen, and the stored jobs
        // must be reloaded for Kitchen alone.
        up(disco);
        await("saved", () -> backend("uprops").get("sradius").getAsInt() == 30
                && backend("uprops").get("jobcat").getAsString().equals("Kitchen"));
        await("Kitchen jobs alone", () -> onlyJobsOf("Kitchen") && cards(main) > 0);
        // Line Cook is the top card of the Kitchen search.
        assertAppliesToTheTopCard(main, "Line Cook");
    }

    @Test
    public void categoryPickerNeedsOneAndACategoryAloneReloads() {
        NorvonorActivity main = signInWithPrefs();
        Activity disco = host.launch(new Intent(main, DiscoSettings.class));
        JobCatActivity cats = openCategories(disco);
        ListView list = cats.findViewById(R.id.selectJobCat);
        // Unchecking the only checked category and pressing done is refused with the atleast_one
        // snackbar, and the picker stays on top.
        tap(list, 0);
        done(cats);
        assertEquals(main.getString(R.string.atleast_one),
                text(cats, android.support.design.R.id.snackbar_text));
        assertSame(cats, host.top());
        // With Barista checked, done closes the picker and discovery settings shows Barista alone.
        tap(list, 2);
        done(cats);
        assertEquals("Barista", text(disco, R.id.catText));
        up(disco);
        await("Barista jobs alone", () -> onlyJobsOf("Barista") && cards(main) > 0);
        assertAppliesToTheTopCard(main, "Morning Barista");
    }

    @Test
    public void categoryPickerShowsTheStoredCategoriesAndKeepsChoicesScrolledAway() {
        NorvonorActivity main = signInWithPrefs();
        // the server's categories in another order than the app's own list
        List<String> stored = new ArrayList<>(List.of(NorvonorUtils.getSPA(NorvonorUtils.SP_JOB_CATS)));
        Collections.reverse(stored);
        // Reversed, Bar moves from the first stored position to the last, so once scrolled to the
        // end its row is the bottom one.
        NorvonorUtils.putSPA(NorvonorUtils.SP_JOB_CATS, stored.toArray(new String[0]));
        Activity disco = host.launch(new Intent(main, DiscoSettings.class));
        JobCatActivity cats = openCategories(disco);
        ListView list = cats.findViewById(R.id.selectJobCat);
        // scrolled down row by row, as a finger does: rows leaving the top come back at the bottom
        for (int i = 0; i < stored.size() && list.getLastVisiblePosition() < stored.size() - 1; i++) {
            list.scrollListBy(list.getChildAt(0).getHeight());
        }
        host.pump();
        CheckableLayout bar = (CheckableLayout) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Bar", bar.getText());
        // Bar must show checked because it is the stored category, even though its row view was
        // reused from one that scrolled away.
        assertTrue(bar.isChecked());
        // Back at the top, row 0 is Gig, the category that was last before the reversal; with Bar
        // still checked the text lists both in list order, Gig,Bar.
        list.setSelection(0);
        host.pump();
        tap(list, 0);
        done(cats);
        assertEquals("Gig,Bar", text(disco, R.id.catText));
    }

    @Test
    public void appSettingsShowAndSaveTheUsersChoices() {
        NorvonorActivity main = signInAndRegister();
        // The screen is opened only after promoEnd and promoCount no longer read -1, so it has
        // both values to show.
        await("promo and points stored", () -> NorvonorUtils.getI("promoEnd") != -1
                && NorvonorUtils.getI("promoCount") != -1);
        Activity settings = host.launch(new Intent(main, AppSettings.class));
        // The version text is awaited as the sign that the screen has filled its fields.
        await("settings", () -> text(settings, R.id.norvonorVersion).equals("2.8.34"));
        CompoundButton jobs = settings.findViewById(R.id.newJobsPref);
        CompoundButton archived = settings.findViewById(R.id.showArchivedChats);
        assertTrue(jobs.isChecked() && ((CompoundButton) settings.findViewById(R.id.newMsgsPref)).isChecked());
        assertFalse(archived.isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.inMiles)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.inviteGroup).getVisibility());
        // The expected promo end is formatted with the same dd-MMM-yyyy pattern and the same
        // default locale and time zone the screen uses.
        assertEquals(DateFormat.format("dd-MMM-yyyy", 2145916800000L).toString(), text(settings, R.id.promoEnd));
        assertEquals("0", text(settings, R.id.myPoints));
        // Turns job notifications off, archived chats on and the unit to km; message notifications
        // are left on and must still be true in uprops.
        jobs.performClick();
        archived.performClick();
        settings.findViewById(R.id.inKm).performClick();
        // All four values are looked for in uprops only after up leaves the screen.
        up(settings);
        await("saved", () -> {
            JsonObject attrs = backend("uprops");
            return !attrs.get("jobsNotif").getAsBoolean() && attrs.get("msgsNotif").getAsBoolean()
                    && attrs.get("archivedChats").getAsBoolean() && attrs.get("radiusu").getAsString().equals("km");
        });
    }

    @Test
    public void appSettingsShareInviteAndLogOut() {
        NorvonorActivity main = signInAndRegister();
        Activity settings = host.launch(new Intent(main, AppSettings.class));
        // Sharing goes out as ACTION_SEND with the share_norvonor text, the last intent in
        // host.outside.
        settings.findViewById(R.id.shareNorvonor).performClick();
        host.pump();
        Intent share = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_norvonor), share.getStringExtra(Intent.EXTRA_TEXT));
        PromoStored stored = new PromoStored();
        // Registered before the invite click so the success event cannot be posted before anyone
        // listens.
        EventBus.getDefault().register(stored);
        settings.findViewById(R.id.inviteFriends).performClick();
        await("promo code stored", () -> stored.done);
        assertTrue(settings.findViewById(R.id.likeView).isShown());
        // Logging out must return to MainActivity with the Facebook token, the auth token and
        // norvonorReady cleared and all three services stopped.
        settings.findViewById(R.id.nav_logout).performClick();
        await("login page", () -> host.top() instanceof MainActivity);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(NorvonorUtils.getAuthToken());
        assertFalse(NorvonorUtils.getB("norvonorReady"));
        assertNull(host.service(NorvonorService.class));
        assertNull(host.service(NorvonorDbService.class));
        assertNull(host.service(NorvonorFbService.class));
        // The login button is awaited separately, as MainActivity can be on top before its login
        // page shows.
        await("login button", () -> host.top().findViewById(R.id.login_button) != null);
    }

    @Test
    public void inviteGroupHiddenWithoutARunningPromo() {
        NorvonorActivity main = signInAndRegister();
        await("promo stored", () -> NorvonorUtils.getI("promoEnd") != -1);
        // With promoStart and promoEnd removed there is no running promo, so the invite group is
        // GONE.
        NorvonorUtils.rmSP("promoStart");
        NorvonorUtils.rmSP("promoEnd");
        Activity settings = host.launch(new Intent(main, AppSettings.class));
        assertEquals(View.GONE, settings.findViewById(R.id.inviteGroup).getVisibility());
        // a promo stored earlier that has ended since
        NorvonorUtils.putI("promoStart", 1577836800);
        NorvonorUtils.putI("promoEnd", 1609459200);
        // A second launch reads the newly stored values; a promo that has ended hides the group as
        // well.
        settings = host.launch(new Intent(main, AppSettings.class));
        assertEquals(View.GONE, settings.findViewById(R.id.inviteGroup).getVisibility());
    }

    /**
     * EventBus subscriber whose done turns true on StorePromoEventSuccess and is never reset
     * during a test.
     */
    public static class PromoStored {
        boolean done;

        @Subscribe
        public void on(StorePromoEventSuccess event) {
            done = true;
        }
    }

    /**
     * Clicks the category row of discovery settings and returns the picker that is then on top;
     * the cast fails if another activity is there.
     */
    private JobCatActivity openCategories(Activity disco) {
        disco.findViewById(R.id.jobCatSelect).performClick();
        host.pump();
        return (JobCatActivity) host.top();
    }

    /**
     * Calls the picker's options handler with the toolbar's done item directly, then pumps so the
     * outcome shows on the screens checked next.
     */
    private void done(JobCatActivity cats) {
        cats.onOptionsItemSelected(((Toolbar) cats.findViewById(R.id.toolbar)).getMenu().findItem(R.id.done));
        host.pump();
    }

    /** The new search's card is on top, and Apply on it stores its accept. */
    private static void assertAppliesToTheTopCard(NorvonorActivity main, String title) {
        // The reload must leave exactly one card, titled as given.
        assertEquals(title, cardText(main, 0, R.id.jobTitle));
        assertEquals(1, cards(main));
        main.findViewById(R.id.apply).performClick();
        // The first DbAccepts row must hold the juuid of the job with that title, which assumes
        // titles are unique among stored jobs.
        assertEquals(DbJobs.find(DbJobs.class, "title=?", title).get(0).juuid,
                DbAccepts.first(DbAccepts.class).juuid);
    }

    /**
     * False on an empty table, so it only holds once a reload has stored jobs and every one is in
     * the given category.
     */
    private static boolean onlyJobsOf(String category) {
        List<DbJobs> jobs = DbJobs.listAll(DbJobs.class);
        return !jobs.isEmpty() && jobs.stream().allMatch(j -> j.category.equals(category));
    }
}
