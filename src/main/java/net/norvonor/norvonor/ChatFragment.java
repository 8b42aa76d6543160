/*
 * Shows the list of chats, newest reply first, and switches to an empty view when the DbChat table
 * has no rows. onResume calls loadChats, which posts an AllAcceptsEvent and builds the list. The
 * AllAcceptsLoadedEvent reply rebuilds the list and asks for read chats, and the ReadChats reply
 * clears new markers. While started, the fragment handles bus events for new messages, accepts,
 * loaded history and DbChat records, saving them to the Sugar tables and updating the adapter.
 * Tapping a chat opens ChatDetailActivity and marks the chat read.
 */
package net.norvonor.norvonor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import net.norvonor.jlib.CircleTransform;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatFragment extends Fragment implements JFOnShow {
private ChatArrayAdapter adapter;
ArrayList<DbChat> chats;
/**
 * Two-child switcher holding chatView and noChatsView; the load code flips it only when the other
 * child is showing.
 */
private ViewSwitcher view;
private View chatView;
private View noChatsView;
/**
 * Called from onCreateView, so it must be set before the view is created for the callback to be
 * told of it.
 */
private JFOnCreate jfOnCreate;

public static ChatFragment newInstance() {
    ChatFragment fragment = new ChatFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = (ViewSwitcher)inflater.inflate(R.layout.fragment_chat, container, false);
    chatView = view.findViewById(R.id.chatSummary);
    noChatsView = view.findViewById(R.id.chatsEmpty);

    if(jfOnCreate != null)
        jfOnCreate.onNorvonorFragmentCreate(this);

    return view;
}

@Override
public void norvonorFragmentShown() {}

/**
 * Bus registration lasts from onStart to onStop, so events posted while the fragment is stopped
 * are not handled here.
 */
@Override
public void onStart() {
    MsgUtils.d("chat fragment onStart");
    super.onStart();
    EventBus.getDefault().register(this);
}

@Override
public void onResume() {
    super.onResume();
    MsgUtils.d("Chat fragment onResume");
    // Reloading on every resume picks up changes made in ChatDetailActivity, such as a new
    // replydate after sending.
    loadChats();
}

@Override
public void onDetach() {
    super.onDetach();
    MsgUtils.d("chat fragment detached");
}

@Override
public void onDestroy() {
    super.onDestroy();
    MsgUtils.d("chat fragment destroyed");
}

@Override
public void onStop() {
    MsgUtils.d("chat fragment onStop");
    super.onStop();
    EventBus.getDefault().unregister(this);
}

public void setOnCreateCallback(JFOnCreate jfOnCreate) {
    this.jfOnCreate = jfOnCreate;
}

private void loadChats() {
    long count = DbChat.count(DbChat.class);
    // With no chats, all history rows are deleted and an AllAcceptsEvent without mdate is posted;
    // otherwise the event carries the newest replydate found.
    if(0== count) {
        DbChatHistory.deleteAll(DbChatHistory.class);
        EventBus.getDefault().post(new AllAcceptsEvent());
        if (view.getCurrentView() != noChatsView)
            view.showNext();
    }
    else {
        // Ordered by replydate descending with a limit of 1, this returns only the most recent
        // chat.
        List<DbChat> dbca = DbChat.find(DbChat.class, null, null, null, "replydate DESC", "1");
        if(dbca != null) {
            DbChat dbc = dbca.get(0);
            AllAcceptsEvent ae = new AllAcceptsEvent();
            ae.mdate = new Long(dbc.replydate);
            EventBus.getDefault().post(ae);
        }
        doLoadChats(view);
    }
}

private void doLoadChats(View view) {
    long count = DbChat.count(DbChat.class);
    if(0== count) {
        if(this.view.getCurrentView() != noChatsView)
            this.view.showNext();
    }
    else {
        if(this.view.getCurrentView() != chatView)
            this.view.showPrevious();

        List<DbUserAttrs> ldbua = DbUserAttrs.listAll(DbUserAttrs.class);
        DbUserAttrs dbua = null;
        if(ldbua.size() > 0)
            dbua = ldbua.get(0);

        List<DbChat> dbc = null;
        // With no DbUserAttrs row, or with archivedChats on, every chat is listed; otherwise the
        // flag is always "0" here, so only rows with archive = 0 are listed.
        if(dbua == null || dbua.archivedChats)
            dbc = DbChat.listAll(DbChat.class);
        else {
            String flag = dbua.archivedChats? "1" : "0";
            dbc = DbChat.find(DbChat.class, "archive = ?", flag);
        }
        chats = new ArrayList<>();
        for(DbChat c: dbc) {
            chats.add(c);
            // check if we need to load chat history
            long countd = DbChatHistory.count(DbChatHistory.class, "jobref=?", new String[] { NorvonorUtils.shortly(c.juuid) });
            // Only chats with no stored history rows post a ChatArchiveEvent with 1 for their
            // juuid.
            if(0L==countd) {
                EventBus.getDefault().post(new ChatArchiveEvent(c.juuid, 1));
            }
        }

        adapter = new ChatArrayAdapter(getContext(), R.layout.list_chat_summary, chats);
        // Sorts newest first: for replydates 200 and 100, compare returns -1, so 200 comes before
        // 100; equal dates return 0.
        adapter.sort(new Comparator<DbChat>() {
            @Override
            public int compare(DbChat lhs, DbChat rhs) {
                return lhs.replydate < rhs.replydate  ? 1 : (lhs.replydate == rhs.replydate) ? 0 : -1;
            }
        });

        ListView listView = (ListView)view.findViewById(R.id.chatSummary);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item comes from the adapter, whose order is the sorted and moved order on
                // screen, not the order of dbc.
                DbChat chat = adapter.getItem(i);
                Intent intent = new Intent(getView().getContext(), ChatDetailActivity.class);
                intent.putExtra("juuid", chat.juuid);
                intent.putExtra("archive", chat.archive);
                startActivity(intent);
                
                // After the thread is opened, the new marker is cleared in the table and in the
                // adapter, so the dot is gone when the list shows again.
                chat.hasnew = false;
                chat.save();
                adapter.setRead(chat);

                // remove this chat entry's marker of msgs
                EventBus.getDefault().post(new ChatReadEvent(chat.juuid));
            }
        });
    }
}

/**
 * Unlike the detail screen, this handler does not compare the juuid with an open chat: a new
 * message for any single matching DbChat is stored with the event's mdate, and that chat moves to
 * the top.
 */
@Subscribe
public void newMessage(NewMessageEvent event) {
    List<DbChat> dbc = DbChat.find(DbChat.class, "juuid=?", event.juuid);
    if(dbc.isEmpty()) {
        MsgUtils.wtf("send message without accept?");
    }
    else if(dbc.size() > 1) {
        MsgUtils.wtf("more than one DbChat for job:"+event.juuid);
    }
    else {
        final DbChat c = dbc.get(0);
        c.hasnew = true;
        c.replydate = Long.parseLong(event.mdate);
        c.save();

        final DbChatHistory dch = new DbChatHistory();
        dch.direction = event.direction;
        dch.mdate = Long.parseLong(event.mdate);
        dch.msg = event.message;
        dch.jobref = NorvonorUtils.shortly(event.juuid);
        dch.muuid = event.muuid;
        dch.save();

        // The adapter is changed on the UI thread because EventBus delivers on the posting thread
        // by default.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.newMsg(c);
            }
        });
    }
}

/**
 * An accept for an unknown job asks for its info with JobInfoEvent; in either case a
 * ChatArchiveEvent for the job follows.
 */
@Subscribe
public void newAccept(NewAcceptEvent event) {
    List<DbChat> dbc = DbChat.find(DbChat.class, "juuid=?", event.juuid);
    if(dbc.isEmpty()) {
        // get job info after new accept
        EventBus.getDefault().post(new JobInfoEvent(event.juuid));
    }
    else {
        MsgUtils.d("new accept exists:"+event.juuid);
    }
    EventBus.getDefault().post(new ChatArchiveEvent(event.juuid, 1));
}

@Subscribe
public void chatsLoaded(ChatsLoadedEvent event) {
    // A non-null next asks for the same job's history again with another ChatArchiveEvent, so
    // loading goes on until a result arrives with next null.
    if(event.next != null) {
        EventBus.getDefault().post(new ChatArchiveEvent(event.juuid, 1));
    }

    List<DbChat> dbc = DbChat.find(DbChat.class, "juuid=?", event.juuid);
    if(dbc.isEmpty()) {
        MsgUtils.wtf("message on invalid chat?");
    }
    else {
        final DbChat c = dbc.get(0);
        // Only the matching chat's replydate is refreshed from the table, and the change is made
        // on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateDate(c);
            }
        });
    }
}

/**
 * Rebuilds the list from the tables, then asks for read chats; the reply arrives in allReadChats.
 */
@Subscribe
public void allAcceptsLoaded(AllAcceptsLoadedEvent event) {
    doLoadChats(view);
    // post read chat entries
    EventBus.getDefault().post(new ReadChatsEvent());
}

/**
 * Each listed juuid with exactly one DbChat has its new marker cleared in the table and in the
 * adapter; zero or several rows are only logged.
 */
@Subscribe
public void allReadChats(ReadChats event) {
    for(String juuid: event.readChats) {
        List<DbChat> dbc = DbChat.find(DbChat.class, "juuid=?", juuid);
        if(dbc.isEmpty()) {
            MsgUtils.wtf("says read but not here? archived?:"+juuid);
        }
        else if(dbc.size() > 1) {
            MsgUtils.wtf("more than one DbChat for job:"+juuid);
        }
        else {
            DbChat c = dbc.get(0);
            c.hasnew = false;
            c.save();
            adapter.setRead(c);
        }
    }
}

/**
 * A DbChat posted on the bus is saved and the list is rebuilt from the table, so the first chat
 * replaces the empty view and a chat that both the service and this fragment asked for shows once.
 */
@Subscribe
public void jobInfo(DbChat event) {
    event.save();
    doLoadChats(view);
}

/**
 * Adapter for the chat summary rows; mIdMap holds the same DbChat objects as the displayed list,
 * so a field changed on a chat found there also changes the row shown.
 */
private class ChatArrayAdapter extends ArrayAdapter<DbChat> {
    LayoutInflater mInflator;
    LinkedList<DbChat> mIdMap;
    Context context;

    public ChatArrayAdapter(Context context, int id, List<DbChat> objects) {
        super(context, id, objects);
        mInflator = LayoutInflater.from(getContext());
        mIdMap = new LinkedList<>();

        for(int i = 0; i < objects.size(); ++i)
            mIdMap.add(objects.get(i));

        this.context = context;
    }
    public void addId(DbChat item) {
        mIdMap.add(item);
        notifyDataSetChanged();
    }
    /**
     * Finds the chat by juuid ignoring case, sets its marker and date, and moves it to the front
     * of both lists; the loop breaks right after changing mIdMap, so the iterator is never
     * advanced again.
     */
    public void newMsg(DbChat item) {
        ListIterator<DbChat> li = mIdMap.listIterator();
        while(li.hasNext()) {
            DbChat c = li.next();
            if(c.juuid.equalsIgnoreCase(item.juuid)) {
                c.hasnew = true;
                c.replydate = item.replydate;
                mIdMap.remove(c);
                mIdMap.addFirst(c);
                // the rows shown come from the adapter's own list
                remove(c);
                insert(c, 0);

                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * setRead and updateDate change only fields of the matched object, so the row keeps its
     * position; if no juuid matches, only the redraw happens.
     */
    public void setRead(DbChat item) {
        ListIterator<DbChat> li = mIdMap.listIterator();
        while(li.hasNext()) {
            DbChat c = li.next();
            if(c.juuid.equalsIgnoreCase(item.juuid)) {
                c.hasnew = false;
                break;
            }
        }
        notifyDataSetChanged();
    }
    public void updateDate(DbChat item) {
        ListIterator<DbChat> li = mIdMap.listIterator();
        while(li.hasNext()) {
            DbChat c = li.next();
            if(c.juuid.equalsIgnoreCase(item.juuid)) {
                c.replydate = item.replydate;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // ids are positions, which change when a chat moves
        return false;
    }

    /**
     * Each row shows the business name, the title, the replydate in short date and time form, a
     * green dot when hasnew is set, and a round photo.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        class ViewHolder {
            TextView bizname;
            TextView title;
            TextView datemsg;
            TextView newmsg;
            ImageView photo;
        }
        ViewHolder holder;
        if(convertView == null) {
            convertView = mInflator.inflate(R.layout.list_chat_summary, null);
            holder = new ViewHolder();
            holder.bizname = (TextView) convertView.findViewById(R.id.listname);
            holder.photo = (ImageView) convertView.findViewById(R.id.chatPhoto);
            holder.title  = (TextView) convertView.findViewById(R.id.listdesc);
            holder.newmsg  = (TextView) convertView.findViewById(R.id.newMsgIndicator);
            holder.datemsg  = (TextView) convertView.findViewById(R.id.chatDate);

            convertView.setTag(holder);
        }
        else {
            holder =(ViewHolder) convertView.getTag();
        }

        final DbChat eh = getItem(position);
        holder.bizname.setText(eh.bizname);
        holder.title.setText(eh.title);

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String fdate = df.format(new Date(eh.replydate));

        holder.datemsg.setText(fdate);

        if(eh.hasnew) {
            // &#8226; is the HTML entity for a bullet, drawn at size 40 in the app green.
            holder.newmsg.setText(Html.fromHtml("&#8226;"));
            holder.newmsg.setTextSize(40f);
            holder.newmsg.setTextColor(getResources().getColor(R.color.app_green));
            holder.newmsg.setVisibility(View.VISIBLE);
        }
        else {
            holder.newmsg.setVisibility(View.GONE);
        }

        // A photo loads only when bizid and pictureurl are both set; otherwise any pending load
        // into this recycled view is cancelled and the image is cleared, so an earlier row's photo
        // does not remain.
        if(eh.bizid != null && eh.pictureurl != null) {
            Picasso.with(context)
                    .load(NorvonorUtils.makeUrl(eh.pictureurl))
                    .fit()
                    .transform(new CircleTransform())
                    .into(holder.photo);
        }
        else {
            Picasso.with(context).cancelRequest(holder.photo);
            holder.photo.setImageDrawable(null);
        }

        return convertView;
    }
}

}
