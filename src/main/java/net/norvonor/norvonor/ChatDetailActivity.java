/*
 * Shows one job's chat thread, lets the user send a message, and appends incoming messages that
 * arrive on the EventBus. onCreate reads the juuid and archive extras, fills the list from
 * DbChatHistory rows whose jobref is the shortened juuid, and fills the toolbar from the matching
 * DbChat. Sending saves a DbChatHolding and a DbChatHistory row that share one muuid, stamps the
 * chat's replydate and appends the row. A NewMessageEvent for the same juuid is saved the same way
 * and appended on the UI thread. Tapping the photo opens job details, first fetching the job over
 * the bus when it is not in DbJobs.
 */
package net.norvonor.norvonor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.norvonor.jlib.CircleTransform;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatDetailActivity extends AppCompatActivity {
/**
 * Direction code stored in DbChatHistory.direction; getView draws this value as a green,
 * right-aligned bubble and any other value as a yellow, left-aligned one.
 */
static int OUTGOING = 1;
static int INCOMING = 2;

private boolean archive;
/**
 * Backing list of the adapter: ArrayAdapter keeps this list itself, so rows added here are what
 * getView shows after notifyDataSetChanged.
 */
ArrayList<DbChatHistory> chats;
private ChatHistoryArrayAdapter adapter;
private String juuid;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat_detail);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    // Registered for the activity's whole life and unregistered in onDestroy, so the two
    // @Subscribe methods receive events only while it exists.
    EventBus.getDefault().register(this);

    juuid = getIntent().getStringExtra("juuid");
    archive = getIntent().getBooleanExtra("archive", false);

    // The list is filled before the archive check, so an archived chat stays readable while its
    // input box and send button are hidden.
    loadChats(juuid);
    if(archive) {
        EditText et = (EditText)findViewById(R.id.chatMessage);
        et.setVisibility(View.GONE);
        ImageView iv = (ImageView)findViewById(R.id.sendMsg);
        iv.setVisibility(View.GONE);
    }

    List<DbChat> dbChat = DbChat.find(DbChat.class, "juuid=?", juuid);
    // c stays null when no DbChat row matches, and then the title, the photo and the replydate
    // update in the send handler are all skipped.
    final DbChat c = dbChat.isEmpty() ? null : dbChat.get(0);

    if(dbChat.size() > 0) {
        toolbar.setTitle(c.bizname);
        toolbar.setSubtitle(c.title);
        if(c.bizid != null) {
            ImageView iv = (ImageView)findViewById(R.id.chatPhoto);
            Picasso.with(getApplicationContext())
                    .load(NorvonorUtils.makeUrl(c.pictureurl))
                    .fit()
                    .transform(new CircleTransform())
                    .into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showJobDet();
                }
            });
        }
    }

    ImageView iv = (ImageView)findViewById(R.id.sendMsg);
    iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText et = (EditText)findViewById(R.id.chatMessage);
            if(et.getText().length() == 0) return;

            // One muuid ties the saved DbChatHolding to the history row written next, so both
            // records name the same message.
            String muuid = NorvonorUtils.muuid();
            DbChatHolding dch = new DbChatHolding(muuid, juuid, et.getText().toString());
            dch.save();

            DbChatHistory dh = new DbChatHistory();
            dh.direction = OUTGOING;
            dh.msg = dch.msg;
            dh.readflag = true;
            // jobref holds the shortened juuid, the same key loadChats queries, so the sent
            // message also appears when the thread is reopened.
            dh.jobref = NorvonorUtils.shortly(juuid);
            dh.mdate = System.currentTimeMillis();
            dh.muuid = muuid;
            dh.save();

            if(c != null) {
                c.replydate = dh.mdate;
                c.save();
            }

            // The row goes into chats, which the adapter displays, and also into the adapter's
            // separate mIdMap copy.
            chats.add(dh);
            ListView listView = (ListView)findViewById(R.id.chats);
            ChatHistoryArrayAdapter cha = (ChatHistoryArrayAdapter)listView.getAdapter();
            cha.addId(dh);
            cha.notifyDataSetChanged();
            et.setText("");
            sweep();
            listView.setSelection(cha.getCount() - 1);
        }
    });
}

/**
 * Opens job details straight from DbJobs when the job is stored; otherwise it asks over the bus,
 * and the answer is handled in oneJobResult.
 */
private void showJobDet() {
    List<DbJobs> jobs = DbJobs.find(DbJobs.class, "juuid=?", juuid);
    if(jobs.size() == 0) {
        // job not stored locally, request its info
        EventBus.getDefault().post(new GetOneJobInfoEvent(juuid));
    }
    else {
        // go show
        DbJobs job = jobs.get(0);
        goShowJobDet(job);
    }
}

/**
 * Runs for any GotOneJobEvent and re-reads DbJobs for this activity's juuid; if the fetch stored
 * nothing, a snackbar says the job was not found.
 */
@Subscribe
public void oneJobResult(GotOneJobEvent event) {
    List<DbJobs> jobs = DbJobs.find(DbJobs.class, "juuid=?", juuid);
    if(jobs.size() != 0) {
        DbJobs job = jobs.get(0);
        goShowJobDet(job);
    }
    else {
        Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.job2_not_found), Snackbar.LENGTH_LONG).show();
    }
}

private void goShowJobDet(DbJobs job) {
    Intent jobDet = new Intent(this, NorvonorDet.class);
    // The job travels as JSON. showOnly is set to true, and the result comes back under
    // ACTION_RESULT, the request code of the job details screen.
    jobDet.putExtra("job", new Gson().toJson(job));
    jobDet.putExtra("showOnly", true);
    startActivityForResult(jobDet, NorvonorFragment.ACTION_RESULT);
}

@Override
protected void onDestroy() {
    MsgUtils.d("ChatDetailActivity destroy");
    super.onDestroy();
    EventBus.getDefault().unregister(this);
}

/**
 * Raises a line by lowering its font ascent: with padding 10, an ascent of -30 becomes -40, adding
 * 10 pixels above the text. LineHeightSpan applies to each line the span touches, which here is
 * the date line.
 */
private static class MyTopPaddingSpan implements LineHeightSpan {
    private final int padding;
    MyTopPaddingSpan(int padding) {
        this.padding = padding;
    }
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        fm.ascent -= padding;
    }
}

private void loadChats(String juuid) {
    // Rows are read oldest first by mdate, so the newest message is last and setSelection below
    // shows the bottom of the thread.
    List<DbChatHistory> dbChatHistory = DbChatHistory.find(DbChatHistory.class, "jobref=? order by mdate", NorvonorUtils.shortly(juuid));
    chats = new ArrayList<>();
    for(DbChatHistory c: dbChatHistory)
        chats.add(c);
    adapter = new ChatHistoryArrayAdapter(getApplicationContext(), R.layout.list_chat_summary, chats);
    ListView listView = (ListView)findViewById(R.id.chats);
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listView.setAdapter(adapter);
    listView.setSelection(adapter.getCount() - 1);
}

private void sweep() {
    EventBus.getDefault().post(new SweepEvent());
}

/**
 * EventBus delivers on the posting thread by default, so the database work runs there and the list
 * changes are handed to the UI thread.
 */
@Subscribe
public void newMessage(NewMessageEvent event) {
    MsgUtils.d("newMessage: "+event.juuid);
    // Messages for other jobs are ignored; when there are zero or several DbChat rows for this
    // job, it is only logged and no history row is written.
    if(event.juuid.equals(juuid)) {
        List<DbChat> dbc = DbChat.find(DbChat.class, "juuid=?", event.juuid);
        if(dbc.isEmpty()) {
            MsgUtils.wtf("send message without accept?");
        }
        else if(dbc.size() > 1) {
            MsgUtils.wtf("more than one DbChat for job:"+event.juuid);
        }
        else {
            DbChat c = dbc.get(0);
            // The chat is flagged new here, and a ChatReadEvent is posted at the end because the
            // thread is already open on screen.
            c.hasnew = true;
            c.replydate = Long.parseLong(event.mdate);
            c.save();

            final DbChatHistory dch = new DbChatHistory();
            dch.direction = event.direction;
            // The history row takes the local receive time, while the chat's replydate takes the
            // event's mdate.
            dch.mdate = System.currentTimeMillis();
            dch.msg = event.message;
            dch.jobref = NorvonorUtils.shortly(event.juuid);
            dch.muuid = event.muuid;
            dch.readflag = true;
            dch.save();

            // The adapter's list changes on the UI thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chats.add(dch);
                    ListView listView = (ListView) findViewById(R.id.chats);
                    adapter.addId(dch);
                    adapter.notifyDataSetChanged();
                    sweep();
                    listView.setSelection(adapter.getCount() - 1);
                }
            });

            // remove this chat entry's marker of msgs
            EventBus.getDefault().post(new ChatReadEvent(event.juuid));
        }
    }
}

/**
 * Draws each history row as a chat bubble; it also keeps mIdMap, a copy of the starting rows plus
 * each row passed to addId.
 */
private class ChatHistoryArrayAdapter extends ArrayAdapter<DbChatHistory> {
    LayoutInflater mInflator;
    ArrayList<DbChatHistory> mIdMap;
    Context context;

    public ChatHistoryArrayAdapter(Context context, int id, List<DbChatHistory> objects) {
        super(context, id, objects);
        mInflator = LayoutInflater.from(getContext());
        mIdMap = new ArrayList<>();

        for(int i = 0; i < objects.size(); ++i)
            mIdMap.add(objects.get(i));

        this.context = context;
    }
    public void addId(DbChatHistory item) {
        mIdMap.add(item);
    }

    /**
     * Ids are positions; this activity only appends rows, so a position keeps its item, which
     * matches hasStableIds returning true.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        class ViewHolder {
            TextView chat;
            LinearLayout wrapper;
        }
        ViewHolder holder;
        if(convertView == null) {
            convertView = mInflator.inflate(R.layout.chat_text_item, null);
            holder = new ViewHolder();
            holder.chat = (TextView) convertView.findViewById(R.id.chatItem);
            holder.wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);

            convertView.setTag(holder);
        }
        else {
            holder =(ViewHolder) convertView.getTag();
        }

        final DbChatHistory eh = getItem(position);

        // The text is the message, a newline, then the date; for the message Hi the date starts at
        // index 3, just after the last newline.
        String s = String.format("%s\n%s", eh.msg, DateFormat.getDateTimeInstance().format(new Date(eh.mdate)));
        SpannableString ss = new SpannableString(s);
        // The date part is drawn at 60 percent size, in gray, with 10 pixels of extra top space
        // from MyTopPaddingSpan.
        ss.setSpan(new RelativeSizeSpan(.6f), s.lastIndexOf("\n")+1, s.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Color.GRAY), s.lastIndexOf("\n")+1, s.length(), 0);
        ss.setSpan(new MyTopPaddingSpan(10), s.lastIndexOf("\n")+1, s.length(), 0);
        holder.chat.setText(ss);
        holder.chat.setBackgroundResource(eh.direction == OUTGOING? R.drawable.bubble_green : R.drawable.bubble_yellow);
        holder.wrapper.setGravity(eh.direction == OUTGOING ? Gravity.RIGHT : Gravity.LEFT);
        return convertView;
    }
}

}
