package net.norvonor.norvonor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bridges EventBus events to the local tables. Accepts, rejects and chat messages stay held here
 * until a success or response event confirms they were sent.
 */
public class NorvonorDbService extends Service {
    /**
     * State written onto a job fetched on its own in onJobEvent, replacing whatever state the
     * server sent.
     */
    private int QUERY = 3;

    public NorvonorDbService() {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        MsgUtils.d("NorvonorDbService destroy");
        super.onDestroy();
        // Unregistering also drops any events posted after this point. The ready flag is then
        // cleared so callers stop treating the service as available.
        EventBus.getDefault().unregister(this);
        NorvonorUtils.putB("dbServiceReady", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MsgUtils.d("NorvonorDbService start");
        // A second start finds it registered already.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The flag is set only after registering, so anyone who sees it true can post events and
        // this service will receive them.
        NorvonorUtils.putB("dbServiceReady", true);

        // Posted last, so listeners see dbServiceReady already true.
        EventBus.getDefault().post(new NorvonorServiceEvent());

        MsgUtils.d("NorvonorDbService started");
        // START_STICKY lets the system restart the service with a null intent. That is fine
        // because the intent is never read.
        return START_STICKY;
    }

    /**
     * Clears the next marker first, then the three tables. A missing table raises SQLiteException,
     * which is only logged, and any later deletes in the block are skipped.
     */
    private void initTables() {
        MsgUtils.d("clearing database");

        NorvonorUtils.clearNext( this );
        try {
            DbJobs.deleteAll(DbJobs.class);
            DbAccepts.deleteAll( DbAccepts.class );
            DbRejects.deleteAll( DbRejects.class );
        } catch ( android.database.sqlite.SQLiteException e ) {
            MsgUtils.d("tables not found. not clearing tables.");
        }
    }

    @Subscribe
    public void sweepEvent(SweepEvent event) {
        // Resends everything still held. Rows are not deleted here, only when JSelectSuccess or
        // PostChatMessagesResponse arrives, so a second sweep before then resends the same ids.
        List<DbAccepts> acceptsList = DbAccepts.listAll( DbAccepts.class );

        // post any held accept events
        if ( !acceptsList.isEmpty() ) {
            String sa[] = new String[acceptsList.size()];
            for ( int i = 0; i < acceptsList.size(); i++ ) {
                sa[i] = acceptsList.get(i).juuid;
            }

            EventBus.getDefault().post(new JSelect( "accept", sa ));
        }

        List<DbRejects> rejectsList = DbRejects.listAll( DbRejects.class );
        // post any held reject events
        if ( !rejectsList.isEmpty() ) {
            String sa[] = new String[rejectsList.size()];
            for (int i = 0; i < rejectsList.size(); i++) {
                sa[i] = rejectsList.get(i).juuid;
            }

            EventBus.getDefault().post(new JSelect("reject", sa));
        }

        // post any held chat messages
        List<DbChatHolding> holding = DbChatHolding.listAll(DbChatHolding.class);
        if ( !holding.isEmpty() ) {
            ArrayList<String[]> al = new ArrayList<>();
            for ( int i = 0; i < holding.size(); i++ ) {
                DbChatHolding h = holding.get(i);
                // Position matters to the receiver: muuid, juuid, msg, then msgdate as a decimal
                // string. The same msgdate string is later the delete key.
                String sa[] = new String[] { h.muuid, h.juuid, h.msg, Long.toString( h.msgdate ) };
                al.add( sa );
            }
            EventBus.getDefault().post( new PostChatMessages( al ) );
        }
    }

    @Subscribe
    public void onClearAll( ClearAllTablesEvent event ) {
        initTables();
    }

    @Subscribe
    public void onJSelectEvent( JSelectSuccess jSelect ) {
        // Type match ignores case. Any type other than accept or reject deletes nothing.
        if ( jSelect.jobs.type.equalsIgnoreCase( "accept" ) ) {
            // delete selected accepts
            for ( String id : jSelect.jobs.ids ) {
                DbAccepts.deleteAll( DbAccepts.class, "juuid=?", id );
            }
        }
        else if ( jSelect.jobs.type.equalsIgnoreCase( "reject" ) ) {
            // delete selected rejects
            for ( String id : jSelect.jobs.ids ) {
                DbRejects.deleteAll( DbRejects.class, "juuid=?", id );
            }
        }
    }

    @Subscribe
    public void onPostChatMessagesResponse( PostChatMessagesResponse pcm ) {
        // Deletes by msgdate alone, so every held message sharing a returned date is removed.
        for ( String mdate : pcm.mdates ) {
            // delete from holding database pcm.mdate
            DbChatHolding.deleteAll(DbChatHolding.class, "msgdate=?", mdate);
        }
    }

    @Subscribe
    public void onLoadJobsEvent( LoadJobsEvent event ) {
        // 1) get lat, lon and next. pass it off to the api to get the job data
        double lat = Double.parseDouble( NorvonorUtils.getSP("latitude","0.0"));
        double lon = Double.parseDouble( NorvonorUtils.getSP("longitude","0.0"));
        // A missing stored value parses as 0.0 and counts as no location, so either coordinate
        // being exactly zero blocks the request. A non-numeric stored value makes parseDouble
        // throw.
        if ( lat != 0.0 && lon != 0.0 )
            EventBus.getDefault().post(new JobsEvent( lat, lon, NorvonorUtils.getNext( this ) ) );
        else
            MsgUtils.wtf("invalid lat/lon");
    }

    @Subscribe
    public void onJobsEvent( JobsResponse jobs ) {
        MsgUtils.d( String.format( "Next Job Id:%d", jobs.next ) );
        // The next marker is saved before the jobs, so it advances even if saving the jobs fails.
        NorvonorUtils.saveNext( getApplicationContext(), jobs.next );

        // 2) save any new jobs in the database
        DbJobs.saveInTx( jobs.jobs );

        // 3) post jobs loaded event
        EventBus.getDefault().post( new JobsLoadedEvent() );
    }

    @Subscribe
    public void onGetOneJobsEvent( GetOneJobInfoEvent event ) {
        double lat = Double.parseDouble( NorvonorUtils.getSP("latitude","0.0"));
        double lon = Double.parseDouble( NorvonorUtils.getSP("longitude","0.0"));
        if ( lat != 0.0 && lon != 0.0 )
            EventBus.getDefault().post(new JobEvent( lat, lon, event.juuid ) );
        else
            MsgUtils.wtf("invalid lat/lon");
    }

    @Subscribe
    public void onJobEvent( OneJob job ) {
        // need to set new state
        // the server answers no job when it has none; only the event goes out then
        if ( job.job != null ) {
            job.job.state = QUERY;
            DbJobs.saveInTx( job.job );
        }

        // trigger event to get latest job in queue
        EventBus.getDefault().post( new GotOneJobEvent() );
    }

    @Subscribe
    public void onChatArchiveEvent( ChatArchiveEvent event ) {
        // request the chat archive starting from the stored chatnext marker
        EventBus.getDefault().post( new ChatArchiveEvent2( event.juuid, null, event.direction, NorvonorUtils.getSP("chatnext", "init") ) );
    }

    @Subscribe
    public void chatArchivesEvent( ChatHistory chatHistory ) {
        // take chatHistory and save in db
        DbChatHistory.saveInTx( chatHistory.chats );

        List<DbChat> dbc = DbChat.find( DbChat.class, "juuid=?", chatHistory.juuid );
        DbChat chat = null;
        long ldate = 0;
        // The header is used only when exactly one DbChat row matches. With zero or several, ldate
        // starts at 0 and no header is updated.
        if ( !dbc.isEmpty() && dbc.size() == 1 ) {
            chat = dbc.get( 0 );
            ldate = chat.replydate;
        }

        // find the newest message date
        for ( DbChatHistory c : chatHistory.chats ) {
            // Keeps the largest date and never lowers it. For example, replydate 100 with messages
            // 90 and 150 gives 150.
            if ( c.mdate > ldate )
                ldate = c.mdate;
        }

        // update reply date on Chats header
        if ( chat != null ) {
            chat.replydate = ldate;
            chat.save();
        }

        // save next to sp
        NorvonorUtils.putSP( "chatnext", chatHistory.next );

        // 3) post chat archives loaded event
        EventBus.getDefault().post( new ChatsLoadedEvent( chatHistory.juuid, chatHistory.next ) );
    }

    @Subscribe
    public void allAccepts( Accepts allAccepts ) {
        // 0) put into db chat table
        DbChat.saveInTx( allAccepts.accepts );

        // 1) post the Accepts loaded event
        EventBus.getDefault().post(new AllAcceptsLoadedEvent());
    }
}
