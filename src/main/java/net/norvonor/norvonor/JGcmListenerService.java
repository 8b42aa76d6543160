/*
 * Receives push messages, turns each one into events on the default EventBus, stores incoming chat
 * messages and may raise a system notification. onMessageReceived first posts a
 * NewNotificationEvent. For topic senders it carries only a "topic" marker; for direct senders it
 * first starts the two background services and then carries the message, ids and date. It then
 * dispatches on the title. Last, the first stored DbUserAttrs row decides whether to notify, and a
 * topic sender that doesn't match the stored subscription is unsubscribed instead. unsubscribe
 * fetches the instance token on the calling thread and runs the network unsubscribe on an
 * AsyncTask.
 */
package net.norvonor.norvonor;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;

public class JGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Direction codes stored in DbChatHistory.direction and passed in NewMessageEvent; this
     * service only ever uses INCOMING.
     */
    static int OUTGOING = 1;
    static int INCOMING = 2;


    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title","Norvonor");

        MsgUtils.d("From: " + from);
        MsgUtils.d("Title: " + title);
        MsgUtils.d("Message: " + message);

        HashMap<String,String> msgdata = new HashMap<>();
        // A sender starting with "/topics/" is handled as a topic broadcast and anything else as a
        // direct message; the topic branch doesn't start any services.
        if(from.startsWith("/topics/")){
            msgdata.put("title","topic");
            EventBus.getDefault().post(new NewNotificationEvent(msgdata));
        }
        else {
            // The services are started before the event is posted, so any of their subscribers can
            // already be running when it arrives.
            startNeededServices();
            String juuid = data.getString("juuid",null);
            String mdate = data.getString("mdate",null);
            String muuid = data.getString("muuid",null);
            msgdata.put("message",message);
            msgdata.put("juuid",juuid);
            msgdata.put("mdate",mdate);
            msgdata.put("muuid",muuid);
            EventBus.getDefault().post(new NewNotificationEvent(msgdata));
        }
        // Dispatch is on the title, ignoring case. A missing title defaults to "Norvonor", which
        // matches none of these branches.
        if(title.equalsIgnoreCase("Message")){
            // Missing keys give null here; storeMessage needs mdate to be a decimal long, because
            // it parses it with Long.parseLong.
            String juuid = data.getString("juuid",null);
            String mdate = data.getString("mdate",null);
            String muuid = data.getString("muuid",null);
            EventBus.getDefault().post(new NewMessageEvent(muuid,juuid,message,mdate,INCOMING));
            storeMessage(muuid,juuid,message,mdate,INCOMING);
        } else if(title.equalsIgnoreCase("Accept")){
            String juuid = data.getString("juuid",null);
            EventBus.getDefault().post(new NewAcceptEvent(juuid));
        } else if(title.equalsIgnoreCase("topic")){
            // Jobs are reloaded only when no DbJobs row has state 0. For example, with three
            // state-0 rows the count is 3 and no LoadJobsEvent is posted.
            int count = (int) DbJobs.count(DbJobs.class, "state=0", null);
            if (count==0){
                EventBus.getDefault().post(new LoadJobsEvent());
            }
        }
        // Only the first DbUserAttrs row is consulted; with no row there is neither a notification
        // nor an unsubscribe, though the events above are already posted.
        List<DbUserAttrs> dba = DbUserAttrs.listAll(DbUserAttrs.class);
        if(dba.size()>0) {
            DbUserAttrs userAttrs = dba.get(0);
            if (from.startsWith("/topics/")) {
                String stopic = null;
                try {
                    // The stored subscription is read as an array first. A non-empty array without
                    // this sender unsubscribes and returns before any notification, while an empty
                    // array passes through. If reading the array throws, the single stored string
                    // is compared instead, ignoring case, and a null string passes.
                    String[] sa = NorvonorUtils.getSPA("topicName");
                    ArrayList<String> stopica = new ArrayList<>(Arrays.asList(sa));
                    if(stopica.size()!=0 && !stopica.contains(from)){
                        unsubscribe(from);
                        return;
                    }
                } catch (Exception e){
                    stopic = NorvonorUtils.getSP("topicName");
                    if (stopic!=null){
                        if(!stopic.equalsIgnoreCase(from)){
                            unsubscribe(from); // better unsubscribe
                            return;
                        }
                    }
                }
                // Topic broadcasts follow the jobsNotif flag and direct messages follow msgsNotif.
                if(userAttrs.jobsNotif){
                    sendNotification(title, message);
                }
            } else {
                if(userAttrs.msgsNotif) {
                    sendNotification(title, message);
                }
            }
        }
    }

    /**
     * Builds a notification that opens MainActivity; the shown title is always the fixed
     * "Norvonor", and message becomes the body text.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it;
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_norvonor_48dp)
                .setContentTitle("Norvonor")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notification uses id 0, so a new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * getToken runs on the caller's thread; if it throws IOException, the error is logged and no
     * unsubscribe is attempted.
     */
    private void unsubscribe(String topic){
        String token;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken(getResources().getString(R.string.sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            e.printStackTrace();
            MsgUtils.e(e.toString());
            return;
        }
        // The unsubscribe runs off the calling thread. On IOException msg stays empty, and that
        // empty string is logged; the arguments given to execute are not read by doInBackground.
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    GcmPubSub pubSub = GcmPubSub.getInstance(getApplicationContext());
                    pubSub.unsubscribe(token, topic);
                    msg = "unsubscribed from topic:"+topic;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MsgUtils.d(msg);
                return msg;
            }

        }.execute(topic, null, null);
    }

    /**
     * Requires exactly one DbChat for juuid: none or several only log a wtf. With one match, the
     * chat is flagged hasnew and one history row is appended, keyed by the shortened job
     * reference.
     */
    private void storeMessage(String muuid, String juuid, String message, String mdate,
            int direction){
        MsgUtils.d("JGCMListener new message!");
        List<DbChat> dbc = DbChat.find(DbChat.class,
                "juuid=?", juuid);
        if(dbc.isEmpty()){
            MsgUtils.wtf("send message without accept?");
        } else {
            if (dbc.size()>1){
                MsgUtils.wtf("more than one DbChat for job:"+juuid);
            } else {
                DbChat c = dbc.get(0);
                c.hasnew = true;
                c.save();
                DbChatHistory dch = new DbChatHistory();
                dch.direction = direction;
                dch.mdate = Long.parseLong(mdate);
                dch.msg = message;
                dch.jobref = NorvonorUtils.shortly(juuid);
                dch.muuid = muuid;
                dch.save();
            }
        }

    }

    /**
     * Each service is started only if it isn't found among the running services, so a running
     * instance isn't sent a second start.
     */
    private void startNeededServices() {
        if(!isMyServiceRunning(NorvonorService.class)){
            Intent intent = new Intent(this, NorvonorService.class);
            intent.putExtra("debug",false);
            startService(intent);
        }
        if(!isMyServiceRunning(NorvonorDbService.class)){
            startService(new Intent(this, NorvonorDbService.class));
        }
    }
    /**
     * Compares the class name with every running service; the Integer.MAX_VALUE limit asks for the
     * whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                MsgUtils.d("S:" + serviceClass.getName() + " is running");
                return true;
            }
        }
        MsgUtils.d("S:"+serviceClass.getName() + " is not running");
        return false;
    }
}
