/*
 * Drives the chat screens through UI taps and simulated pushes, then checks both the list rows and
 * the Sugar tables behind them. Most tests sign in with saved preferences, and chatList applies to
 * the top card and opens the chats list. Helpers find a chat by title and build its row from the
 * adapter.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 8 (chats list) and 9 (conversation). */
public class ChatTest extends AppTest {
    /** Job 117 of the backend's seed, closed: its chat is archived. */
    private static final String NIGHT_AUDITOR = "e3d141ba-d369-4543-af36-e2c574dff517";

    @Test
    public void appliedJobBecomesChatWithUnreadDotAndHistory() {
        // chatList has applied once, so the Bartender chat exists and is still unread.
        ListView list = chatList(signInWithPrefs());
        View row = row(list, "Bartender");
        assertEquals("South Lamar Taproom", text(row, R.id.listname));
        assertEquals(View.VISIBLE, row.findViewById(R.id.newMsgIndicator).getVisibility());
        DbChat chat = DbChat.find(DbChat.class, "title=?", "Bartender").get(0);
        // History rows are keyed by the juuid without its dashes, so "ab-cd" is looked up as
        // "abcd".
        assertEquals(1, DbChatHistory.count(DbChatHistory.class, "jobref=?",
                new String[] {NorvonorUtils.shortly(chat.juuid)}));
    }

    @Test
    public void eachNewAcceptAddsOneRowAndOpeningOneMarksItRead() {
        NorvonorActivity main = signInWithPrefs();
        main.findViewById(R.id.apply).performClick();
        main.findViewById(R.id.apply).performClick();
        // Both jobs are marked state 1 and nothing waits in DbAccepts, so both applications went
        // out before any Accept push arrives.
        await("applied", () -> DbJobs.count(DbJobs.class, "state=1", null) == 2
                && DbAccepts.count(DbAccepts.class) == 0);
        main.findViewById(R.id.chatItem).performClick();
        ListView list = main.findViewById(R.id.chatSummary);
        for (DbJobs job : DbJobs.find(DbJobs.class, "state=1")) {
            // One Accept push per applied job, each naming its juuid, so each job should add
            // exactly one chat row.
            push("492837610554", "title", "Accept", "juuid", job.juuid);
        }
        await("two chats", () -> list.isShown() && row(list, "Bartender") != null && row(list, "Barback") != null);
        // Waits a further second so that any duplicate row would appear before the count is
        // checked.
        host.settle(1000);
        assertEquals(2, list.getCount());

        list.performItemClick(row(list, "Barback"), position(list, "Barback"), 0);
        host.pump();
        assertTrue(host.top() instanceof ChatDetailActivity);
        host.back();
        // Back from the conversation, only the opened chat's dot is GONE; Bartender's stays
        // VISIBLE.
        await("read", () -> row(list, "Barback").findViewById(R.id.newMsgIndicator).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(list, "Bartender").findViewById(R.id.newMsgIndicator).getVisibility());
    }

    @Test
    public void messageIsHeldShownAtOnceAndSent() {
        ChatDetailActivity chat = open(chatList(signInWithPrefs()), "Bartender");
        ListView msgs = chat.findViewById(R.id.chats);
        assertTrue(message(msgs, 0).startsWith("Hi "));
        EditText et = chat.findViewById(R.id.chatMessage);
        // A send with the field empty adds nothing to the list or to DbChatHolding.
        chat.findViewById(R.id.sendMsg).performClick();
        assertEquals(1, msgs.getCount());
        assertEquals(0, DbChatHolding.count(DbChatHolding.class));

        et.setText("Tomorrow at 10?");
        chat.findViewById(R.id.sendMsg).performClick();
        // A typed message shows at once, its text followed by a newline, and stays held in
        // DbChatHolding until the server's answer clears it.
        assertEquals(2, msgs.getCount());
        assertTrue(message(msgs, 1).startsWith("Tomorrow at 10?\n"));
        assertEquals(1, DbChatHolding.count(DbChatHolding.class));
        await("server took it", () -> DbChatHolding.count(DbChatHolding.class) == 0);
    }

    @Test
    public void conversationTakesItsOwnIncomingMessagesAndOpensJobDetails() {
        NorvonorActivity main = signInWithPrefs();
        ChatDetailActivity chat = open(chatList(main), "Bartender");
        DbChat mine = DbChat.find(DbChat.class, "title=?", "Bartender").get(0);
        // a chat whose job the server no longer has
        DbChat gone = new DbChat();
        // The chat shares Bartender's bizid, so only its juuid differs.
        gone.juuid = "0b7e3f4a-0000-4000-8000-000000000000";
        gone.bizid = mine.bizid;
        gone.save();
        ListView msgs = chat.findViewById(R.id.chats);
        push("492837610554", "title", "Message", "juuid", mine.juuid, "message", "See you at 10",
                "mdate", Long.toString(System.currentTimeMillis()), "muuid", "m-1");
        // Only the push for this conversation's juuid adds a row, giving 2; the other chat's
        // message leaves the open list alone.
        push("492837610554", "title", "Message", "juuid", gone.juuid, "message", "Other chat",
                "mdate", Long.toString(System.currentTimeMillis()), "muuid", "m-2");
        assertEquals(2, msgs.getCount());
        assertTrue(message(msgs, 1).startsWith("See you at 10\n"));

        chat.findViewById(R.id.chatPhoto).performClick();
        host.pump();
        assertTrue(host.top() instanceof NorvonorDet);
        assertEquals("Bartender", text(host.top(), R.id.jobTitle));
        host.back();

        // Opens the other chat's conversation directly through its juuid extra.
        ChatDetailActivity other = (ChatDetailActivity) host.launch(
                new Intent(main, ChatDetailActivity.class).putExtra("juuid", gone.juuid));
        other.findViewById(R.id.chatPhoto).performClick();
        await("not found", () -> other.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(other.getString(R.string.job2_not_found),
                text(other, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void archivedChatShownPerSettingReadOnlyWithFetchedJobDetails() {
        NorvonorActivity main = signInWithPrefs();
        // an application held since before its job closed goes out with the next one
        DbAccepts held = new DbAccepts();
        held.juuid = NIGHT_AUDITOR;
        held.save();
        ListView list = chatList(main);
        // Archived chats are hidden by default, so only Bartender is listed.
        assertEquals(1, list.getCount());

        // Turning the switch on makes the list reload with the archived chat included.
        appSettings(main, R.id.showArchivedChats);
        await("archived chat", () -> row(list, "Night Auditor") != null && row(list, "Bartender") != null);
        ChatDetailActivity chat = open(list, "Night Auditor");
        // An archived chat is read-only, so both the input field and the send button are GONE.
        assertEquals(View.GONE, chat.findViewById(R.id.chatMessage).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.sendMsg).getVisibility());
        chat.findViewById(R.id.chatPhoto).performClick();
        await("job details", () -> host.top() instanceof NorvonorDet);
        assertEquals("Night Auditor", text(host.top(), R.id.jobTitle));
        host.back();
        // The first back leaves the details screen, the second leaves the conversation.
        host.back();

        // The same switch, tapped again, turns archived chats off.
        appSettings(main, R.id.showArchivedChats);
        await("archived hidden", () -> list.getCount() == 1);
        assertEquals(null, row(list, "Night Auditor"));
    }

    /** Applies to the top card, shows the chats, goes to App settings and back: the chats reload. */
    private ListView chatList(NorvonorActivity main) {
        main.findViewById(R.id.apply).performClick();
        // An empty DbAccepts table means the application was sent.
        await("applied", () -> DbAccepts.count(DbAccepts.class) == 0);
        main.findViewById(R.id.chatItem).performClick();
        appSettings(main);
        ListView list = main.findViewById(R.id.chatSummary);
        await("chats and their history", () -> list.isShown() && list.getCount() > 0
                && DbChatHistory.count(DbChatHistory.class) > 0);
        return list;
    }

    private ChatDetailActivity open(ListView list, String title) {
        // The clicked view is a fresh adapter row, not one on screen.
        list.performItemClick(row(list, title), position(list, title), 0);
        host.pump();
        return (ChatDetailActivity) host.top();
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((DbChat) list.getItemAtPosition(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView list, String title) {
        int i = position(list, title);
        // A null convertView makes the adapter build a new row, so rows off screen can be read
        // too.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    private static String message(ListView msgs, int i) {
        // In message rows, the chatItem view holds the message text.
        return text(msgs.getAdapter().getView(i, null, msgs), R.id.chatItem);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
