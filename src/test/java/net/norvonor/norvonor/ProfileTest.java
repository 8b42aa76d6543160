/*
 * Covers the profile screen, its editor and the school and work pickers. Profile data comes from
 * the backend. The editor's changes are made through its views and its picture pickers, and going
 * Up must save them to the backend, which the test then reads back. Each picker shows the server's
 * history plus a "Not Known" row, checks the current value, and returns the chosen row as the
 * "result" extra when the user goes Up. The history answer is posted on the EventBus, so a test
 * can feed the picker a long list or a failed answer.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 (profile and its editing) and 16 (school and work pickers). */
public class ProfileTest extends AppTest {
    @Test
    public void profileEditSavesAboutGenderAndPicturesToTheServer() {
        NorvonorActivity main = signInAndRegister();
        Activity profile = host.launch(new Intent(main, ProfileActivity.class));
        await("profile", () -> text(profile, R.id.userName).equals("Robin Ellery"));
        assertEquals("Riverside Community College", text(profile, R.id.userEdu));
        assertEquals("Blue Door Cafe", text(profile, R.id.userWork));
        // The menu item is selected directly, and pump lets Host start the editor that the profile
        // asked for.
        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.editProfile));
        host.pump();
        ProfileEdit edit = (ProfileEdit) host.top();
        assertEquals("About Robin", text(edit, R.id.aboutMeHdr));
        assertEquals("1000", text(edit, R.id.remCount));
        String about = "Five years behind the bar.";
        ((TextView) edit.findViewById(R.id.aboutMe)).setText(about);
        // The counter goes down from 1000 by the text's length: the 26 characters leave 974.
        assertEquals(String.valueOf(1000 - about.length()), text(edit, R.id.remCount));
        edit.findViewById(R.id.genderMale).performClick();
        // Tapping the school shows the no_more_edu notice, which must be dismissed before going
        // on.
        edit.findViewById(R.id.userEdu).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.no_more_edu), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();
        // mainPic takes album 1, photo 1, and pic3 takes album 0, photo 2. pic2 is never picked,
        // so the saved attributes must not have it.
        pickPicture(edit, R.id.mainPic, 1, 1);
        pickPicture(edit, R.id.pic3, 0, 2);
        up(edit);
        // Going Up closes the editor and uncovers the same profile activity.
        assertSame(profile, host.top());
        await("saved", () -> {
            JsonObject attrs = backend("uprops");
            return attrs.get("about").getAsString().equals(about) && attrs.get("male").getAsBoolean()
                    && attrs.get("photo").getAsString().equals("300000000000022")
                    && attrs.get("pic3").getAsString().equals("300000000000013") && !attrs.has("pic2");
        });
    }

    @Test
    public void schoolAndWorkPickersListTheHistoryAndReturnTheChoice() {
        NorvonorActivity main = signInAndRegister();
        Activity edu = host.launch(new Intent(main, EduSelect.class).putExtra("edu", "Lakeview High School"));
        ListView schools = edu.findViewById(R.id.selectEdu);
        await("schools", () -> schools.getChildCount() == 3);
        // The history arrives in the server's order, and "Not Known" comes last.
        assertEquals(List.of("Lakeview High School", "Riverside Community College", "Not Known"), rows(schools));
        assertEquals(0, schools.getCheckedItemPosition());
        tap(schools, 1);
        up(edu);
        assertEquals(Activity.RESULT_OK, shadowOf(edu).getResultCode());
        assertEquals("Riverside Community College", shadowOf(edu).getResultIntent().getStringExtra("result"));
        Activity work = host.launch(new Intent(main, WorkSelect.class).putExtra("work", "Waiter - Nowhere"));
        ListView jobs = work.findViewById(R.id.selectWork);
        await("work", () -> jobs.getChildCount() == 3);
        assertEquals(List.of("Barista - Blue Door Cafe", "Line Cook - Harbor Grill", "Not Known"), rows(jobs));
        // The current work is not in the history, so the "Not Known" row is checked. Going Up
        // without a tap returns the value the picker was given.
        assertEquals(2, jobs.getCheckedItemPosition());
        up(work);
        assertEquals("Waiter - Nowhere", shadowOf(work).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aFailedHistoryAnswerLogsOut() {
        NorvonorActivity main = signInAndRegister();
        host.launch(new Intent(main, EduSelect.class).putExtra("edu", "Lakeview High School"));
        // the server's answer when it has no history to give: result false
        EventBus.getDefault().post(new DbEduWorkHist());
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertNull(AccessToken.getCurrentAccessToken());
        host.launch(new Intent(main, WorkSelect.class));
        EventBus.getDefault().post(new DbEduWorkHist());
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void theEditorOpensForAProfileWithoutPictures() {
        // a profile whose pictures were never set, as ProfileActivity hands it on
        Activity edit = host.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileEdit.class)
                .putExtra("object", new UserAttrs()).putExtra("name", "Robin"));
        assertEquals("About Robin", text(edit, R.id.aboutMeHdr));
        assertEquals("1000", text(edit, R.id.remCount));
    }

    @Test
    public void pickersTakeTheTappedRowOfAScrolledList() {
        // a longer history than the screen holds, as the server answers it
        DbEduWorkHist hist = new DbEduWorkHist();
        hist.result = true;
        hist.eduhist = new ArrayList<>();
        hist.workhist = new ArrayList<>();
        // 20 schools and 20 jobs. Row 16 counts from 0, so it is "School 17" and "Cook - Diner
        // 17".
        for (int i = 1; i <= 20; i++) {
            DbEdu edu = new DbEdu();
            edu.school = new HashMap<>(Map.of("name", "School " + i));
            hist.eduhist.add(edu);
            DbWork work = new DbWork();
            work.position = new HashMap<>(Map.of("name", "Cook"));
            work.employer = new HashMap<>(Map.of("name", "Diner " + i));
            hist.workhist.add(work);
        }
        assertEquals("School 17", pickScrolled(EduSelect.class, R.id.selectEdu, hist));
        assertEquals("Cook - Diner 17", pickScrolled(WorkSelect.class, R.id.selectWork, hist));
    }

    /** Opens the picker with the history, scrolls down, taps row 16 and goes Up: the result. */
    private String pickScrolled(Class<? extends Activity> picker, int list, DbEduWorkHist hist) {
        Activity a = host.launch(new Intent(RuntimeEnvironment.getApplication(), picker));
        EventBus.getDefault().post(hist);
        ListView rows = a.findViewById(list);
        // Selecting row 15 scrolls the list, so the tap must map a visible child back to its row
        // in the adapter.
        rows.setSelection(15);
        host.pump();
        assertTrue(rows.getFirstVisiblePosition() > 0);
        tap(rows, 16);
        up(a);
        return shadowOf(a).getResultIntent().getStringExtra("result");
    }

    /** Taps the picture, then the album and the photo at the given rows. */
    private void pickPicture(ProfileEdit edit, int picture, int album, int photo) {
        edit.findViewById(picture).performClick();
        host.pump();
        // The picture tap opened the album picker, which lists two albums.
        AbsListView albums = host.top().findViewById(R.id.selectPic);
        await("albums", () -> albums.getChildCount() == 2);
        tap(albums, album);
        AbsListView photos = host.top().findViewById(R.id.selectPhoto);
        await("photos", () -> photos.getChildCount() > photo);
        tap(photos, photo);
        // Picking the photo closes both pickers, and the editor is on top again.
        assertSame(edit, host.top());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view is a CheckableLayout, and its text is the row's label.
            rows.add(((CheckableLayout) list.getChildAt(i)).getText());
        }
        return rows;
    }
}
