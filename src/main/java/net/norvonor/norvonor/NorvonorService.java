/*
 * Bridges EventBus request events to an asynchronous Retrofit API and posts the results back on
 * the default bus. onStartCommand must run first: it picks an OkHttp setup from the debug flag and
 * an HTTPS prefix, stores the NorvonorApi proxy in `service`, then registers this instance as a
 * subscriber. Each handler enqueues one call, usually with the stored auth token, and on a 2xx
 * reply posts the decoded body or a success marker. Other replies go through postErrorEvent;
 * transport failures post NoBackendEvent except in register, login, myid and jobcats. newAccept
 * and newMessage work on local DbChat rows instead.
 */
package net.norvonor.norvonor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.norvonor.jlib.MsgUtils;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NorvonorService extends Service {
    /**
     * Set by onStartCommand before bus registration; every handler dereferences it, so it must be
     * non-null whenever a subscribed event is delivered.
     */
    private NorvonorApi service;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients reach this service only through start intents
        // and events on the bus.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the default bus from delivering events to a destroyed instance and
        // drops the bus's reference to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag comes from the start intent's "debug" extra and defaults to false.
        boolean debug=false;
        // A START_STICKY restart can deliver a null intent, so each real start stores the flag and
        // a null-intent start reads the stored value back; started with debug=true, killed and
        // restarted, getB("debug") supplies true again.
        if (intent!=null){
            debug=intent.getBooleanExtra("debug", false);
            NorvonorUtils.putB("debug", debug);
        }else{
            debug=NorvonorUtils.getB("debug");
        }

        String baseUrl=getResources().getString(R.string.BASE_URL).toUpperCase();
        MsgUtils.d(baseUrl);
        // Four setups follow: debug with HTTPS uses createClient(true), debug with plain HTTP uses
        // a body-logging client without custom TLS, non-debug HTTPS uses createClient(false), and
        // non-debug plain HTTP lets Retrofit build its own client.
        if (debug) {
            if (baseUrl.startsWith("HTTPS://")) {
                OkHttpClient client = createClient(true);
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
                // Every branch replaces `service`, so a later start with a different debug extra
                // switches all subsequent calls to the new client.
                service = retrofit.create(NorvonorApi.class);

            } else {
                // BODY level logs request and response lines, headers and bodies for every call.
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
                service = retrofit.create(NorvonorApi.class);

            }
        }else {
            if (baseUrl.startsWith("HTTPS://")) {
                OkHttpClient client = createClient(false);
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
                service = retrofit.create(NorvonorApi.class);

            } else {
                // Without a .client(...) call, Retrofit creates a default OkHttpClient with no
                // logging.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                service = retrofit.create(NorvonorApi.class);
            }
        }
            // Registration comes after `service` is assigned, so no subscriber can run against a
            // null API.
            // A second start finds it registered already.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            MsgUtils.d("NorvonorService started");

        // START_STICKY asks Android to recreate the service after it is killed; that restart is
        // what the null-intent branch above handles.
        return START_STICKY;
    }

    /**
     * Builds an OkHttpClient whose TLS uses the platform default trust store. If `debug` is true,
     * it also logs request and response bodies. Returns null if any step throws.
     */
    public static OkHttpClient createClient(boolean debug){
        OkHttpClient client=null;
        try {
            // Use the platform's default trust manager so server certificates are validated
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory fall back to the system's installed CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; a fresh SecureRandom
            // seeds the TLS handshakes.
            sslContext.init(null, trustManagers, new SecureRandom());


            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            if (debug) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // The second setLevel overrides the first, so the effective level is BODY, which
                // already includes headers.
                logging.setLevel(HttpLoggingInterceptor.Level.HEADERS).setLevel(HttpLoggingInterceptor.Level.BODY);
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .addInterceptor(logging)
                        .build();
            }else{
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                        .build();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return client;
    }

    @Subscribe
    public void onRegister(RegisterEvent event){
        // Register sends the event's settings and fbtok and attaches no auth token.
        final Call<NorvonorTokens> call=service.register(event.settings, event.fbtok);
        // enqueue returns at once; on Android, Retrofit runs onResponse and onFailure on the main
        // thread, so the posts below come from that thread.
        call.enqueue(new Callback<NorvonorTokens>() {
            @Override
            public void onResponse(Call<NorvonorTokens> call, Response<NorvonorTokens> response) {
                // isSuccessful is true only for HTTP 2xx: a 200 posts the NorvonorTokens body,
                // while a 401 or 500 goes to postErrorEvent.
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<NorvonorTokens> call, Throwable t) {
                // Transport or decoding failures here are only printed, so subscribers receive no
                // event for this request.
                t.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onMyId(MyIdEvent event){
        // The token is read from NorvonorUtils when the event is handled, not when the service
        // started.
        final Call<MyId> call=service.myid(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<MyId>() {
            @Override
            public void onResponse(Call<MyId> call, Response<MyId> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<MyId> call, Throwable t) {
                // As in onRegister, a failed call posts nothing.
                t.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onJobCats(GetJobCatsEvent event){
        final Call<JobCats> call=service.jobcats(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<JobCats>() {
            @Override
            public void onResponse(Call<JobCats> call, Response<JobCats> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else{
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<JobCats> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onLogin(LoginEvent event){
        // Login sends settings, fbid and fbtok without an auth token; its reply type matches
        // register's, so the same NorvonorTokens subscribers see both.
        final Call<NorvonorTokens> call = service.login(event.settings, event.fbid, event.fbtok);
        call.enqueue(new Callback<NorvonorTokens>() {
            @Override
            public void onResponse(Call<NorvonorTokens> call, Response<NorvonorTokens> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<NorvonorTokens> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onUInfo(UserInfoEvent event){
        final Call<UInfo> call = service.uinfo(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<UInfo>() {
            @Override
            public void onResponse(Call<UInfo> call, Response<UInfo> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else{
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<UInfo> call, Throwable t) {
                t.printStackTrace();
                // Unlike the four handlers above, a failed call here posts NoBackendEvent, so
                // subscribers learn that no response arrived.
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onJobs(JobsEvent event){
        // The whole JobsEvent (latitude, longitude, rnext) goes to the jobs call as its request
        // argument.
        final Call<JobsResponse> call = service.jobs(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<JobsResponse>() {
            @Override
            public void onResponse(Call<JobsResponse> call, Response<JobsResponse> response) {
                if (response.isSuccessful()){
                    // A 2xx reply posts the JobsResponse itself, with its DbJobs array and next
                    // value.
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<JobsResponse> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onOneJob(JobEvent event){
        // JobEvent is passed whole as the request argument, as JobsEvent is in onJobs.
        Call<OneJob> call = service.oneJob(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<OneJob>() {
            @Override
            public void onResponse(Call<OneJob> call, Response<OneJob> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<OneJob> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onBizInfo(BizEvent event){
        // Only bizid is taken from the event.
        Call<BizResponse> call = service.bizinfo(event.bizid, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<BizResponse>() {
            @Override
            public void onResponse(Call<BizResponse> call, Response<BizResponse> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<BizResponse> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }


    /**
     * Turns a non-2xx Response into exactly one event, or none if reading the error body fails.
     */
    private void postErrorEvent(Response response){
        int code=response.code();
        // message() is the HTTP reason phrase from the status line, not the body text.
        String msg = response.message();
        String err=null;
        try {
            // string() reads and consumes the error body, so err is the only copy of it.
            err=response.errorBody().string();
            MsgUtils.e(err);
            // Only an exact match, ignoring case, posts ReRegister: a 403 with "PLS REGISTER"
            // gives ReRegister, a 500 with "db down" gives ErrorEvent(500, reason phrase, "db
            // down"), and "pls register now" also becomes an ErrorEvent.
            if (err.equalsIgnoreCase("pls register"))
                EventBus.getDefault().post(new ReRegister());
            else
                EventBus.getDefault().post(new ErrorEvent(code, msg, err));
        } catch (IOException e) {
            // If the body cannot be read, the failure is only printed and no event is posted.
            e.printStackTrace();
        }

    }

    /**
     * Shared signal for calls that ended without any HTTP response; it carries no details of the
     * Throwable.
     */
    private void postNoBackendEvent(){
        EventBus.getDefault().post(new NoBackendEvent());
    }

    @Subscribe
    public void onUserAttrs(final UserAttrsEvent event){
        final Call<UserAttrs> call= service.uprops(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<UserAttrs>() {
            @Override
            public void onResponse(Call<UserAttrs> call, Response<UserAttrs> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());

                }else{
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<UserAttrs> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onUserAttrsUpdateEvent(UserAttrsUpdateEvent event){
        // Only event.ua is sent as the new attributes.
        final Call<Void> call=service.updateUprops(event.ua,NorvonorUtils.getAuthToken() );
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()){
                    // The reply has no body, so a new UserAttrsUpdatedEvent serves as the
                    // confirmation.
                    EventBus.getDefault().post(new UserAttrsUpdatedEvent());
                }else{
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onEduWorkHist(EduWorkEvent event){
        Call<DbEduWorkHist> call = service.eduWorkHist(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<DbEduWorkHist>() {
            @Override
            public void onResponse(Call<DbEduWorkHist> call, Response<DbEduWorkHist> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<DbEduWorkHist> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onJobsEvent(JSelect event){
        // Despite its method name, this handler subscribes to JSelect, which is sent whole as the
        // request argument.
        Call<JSelectSuccess> call= service.selects(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<JSelectSuccess>() {
            @Override
            public void onResponse(Call<JSelectSuccess> call, Response<JSelectSuccess> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<JSelectSuccess> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onPushRegister(PushRegistrationEvent event){
        // PushRegistrationEvent is sent whole; success posts a PushRegisterSuccess marker because
        // the reply has no body.
        Call<Void> call = service.pushRegister(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(new PushRegisterSuccess());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onJobInfo(JobInfoEvent event){
        // Fetches the DbChat for event.juuid; newAccept posts JobInfoEvent to reach this handler
        // when no local row exists.
        Call<DbChat> call = service.jobinfo(event.juuid, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<DbChat>() {
            @Override
            public void onResponse(Call<DbChat> call, Response<DbChat> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<DbChat> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void onChatArchive(ChatArchiveEvent2 event){
        // usrid falls back to "all" when the event names no user; otherwise the given id is sent.
        String usrid="all";
        if (event.usrid!=null)
            usrid=event.usrid;
        // juuid, usrid, lnext and direction are passed to chatarchive in that order, followed by
        // the token.
        Call<ChatHistory> call=service.chatarchive(event.juuid, usrid, event.lnext, event.direction, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<ChatHistory>() {
            @Override
            public void onResponse(Call<ChatHistory> call, Response<ChatHistory> response) {
                if (response.isSuccessful()) {
                    EventBus.getDefault().post(response.body());
                }else{
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<ChatHistory> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();

            }
        });
    }

    @Subscribe
    public void newAccept(NewAcceptEvent event){
        // @Subscribe without a thread mode runs on the posting thread, so this local query runs on
        // whichever thread posted NewAcceptEvent.
        List<DbChat> dbc=DbChat.find(DbChat.class, "juuid=?", event.juuid);
        // With no local row, JobInfoEvent makes onJobInfo fetch the chat from the server; an
        // existing row is only logged.
        if (dbc.isEmpty()){
            EventBus.getDefault().post(new JobInfoEvent(event.juuid));

        }else{
            MsgUtils.d("new accept exists:"+event.juuid);
        }
        // ChatArchiveEvent(juuid, 1) is posted in both cases, after the JobInfoEvent when one was
        // sent.
        EventBus.getDefault().post(new ChatArchiveEvent(event.juuid, 1));
    }

    @Subscribe
    public void onAllAccepts(AllAcceptsEvent event){
        // event.mdate is sent along with the token.
        Call<Accepts> call=service.allacceptsuser(NorvonorUtils.getAuthToken(), event.mdate);
        call.enqueue(new Callback<Accepts>() {
            @Override
            public void onResponse(Call<Accepts> call, Response<Accepts> response) {
                if (response.isSuccessful()) {
                    EventBus.getDefault().post(response.body());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<Accepts> call, Throwable t) {
            t.printStackTrace();
            postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void newMessages(PostChatMessages event){
        // PostChatMessages is sent whole to userChat.
        Call<PostChatMessagesResponse> call = service.userChat(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<PostChatMessagesResponse>() {
            @Override
            public void onResponse(Call<PostChatMessagesResponse> call, Response<PostChatMessagesResponse> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(response.body());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<PostChatMessagesResponse> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void archivedChats(ArchivedChatsEvent event){
        // When show is false, the handler sends no request and posts nothing.
        if (event.show){
            Call<Accepts> call = service.allarchivesuser(NorvonorUtils.getAuthToken(), event.mdate);
            call.enqueue(new Callback<Accepts>() {
                @Override
                public void onResponse(Call<Accepts> call, Response<Accepts> response) {
                    // Replies share the Accepts type with onAllAccepts, so any Accepts subscriber
                    // receives both and cannot tell them apart by type.
                    if (response.isSuccessful())
                        EventBus.getDefault().post(response.body());
                    else
                        postErrorEvent(response);
                }

                @Override
                public void onFailure(Call<Accepts> call, Throwable t) {
                    t.printStackTrace();
                    postNoBackendEvent();
                }
            });
        }
    }

    @Subscribe
    public void chatRead(ChatReadEvent event){
        // Only juuid is sent; a 2xx reply posts a ChatReadSuccess marker because the call returns
        // no body.
        Call<Void> call = service.chatRead(event.juuid,NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(new ChatReadSuccess());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void readChats(ReadChatsEvent event){
        Call<ReadChats> call = service.readChats(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<ReadChats>() {
            @Override
            public void onResponse(Call<ReadChats> call, Response<ReadChats> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(response.body());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<ReadChats> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void storePromo(StorePromoEvent event){
        // StorePromoEvent is sent whole; success posts StorePromoEventSuccess.
        Call<Void> call = service.storePromo(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()){
                    EventBus.getDefault().post(new StorePromoEventSuccess());
                }else {
                    postErrorEvent(response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void usePromo(UsePromoEvent event){
        // UsePromoEvent is sent whole; success posts PromoStoredEvent as the marker.
        Call<Void> call = service.usePromo(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(new PromoStoredEvent());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void promos(PromosNowEvent event){
        // PromosNowEvent is sent whole, and the PromosNowResponseHolder reply is posted as is.
        Call<PromosNowResponseHolder> call = service.promos(event, NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<PromosNowResponseHolder>() {
            @Override
            public void onResponse(Call<PromosNowResponseHolder> call, Response<PromosNowResponseHolder> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(response.body());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<PromosNowResponseHolder> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();
            }
        });
    }

    @Subscribe
    public void promoCount(PromoCountEvent event){
        // Takes no data from the event, only the token.
        Call<PromoCountResponseEvent> call = service.promoCount(NorvonorUtils.getAuthToken());
        call.enqueue(new Callback<PromoCountResponseEvent>() {
            @Override
            public void onResponse(Call<PromoCountResponseEvent> call, Response<PromoCountResponseEvent> response) {
                if (response.isSuccessful())
                    EventBus.getDefault().post(response.body());
                else
                    postErrorEvent(response);
            }

            @Override
            public void onFailure(Call<PromoCountResponseEvent> call, Throwable t) {
                t.printStackTrace();
                postNoBackendEvent();

            }
        });
    }

    @Subscribe
    public void newMessage(NewMessageEvent event){
        MsgUtils.d("service new message!");
        // Records an incoming message locally without a network call; this needs exactly one
        // DbChat row for event.juuid.
        List<DbChat> dbc= DbChat.find(DbChat.class, "juuid=?", event.juuid);

        // Zero rows or more than one are only logged with wtf, and nothing is saved.
        if (dbc.isEmpty()){
            MsgUtils.wtf("send message without accept?");
        }else if (dbc.size()>1){
            MsgUtils.wtf("more than one DbChat for job:"+event.juuid);
        }else{
            DbChat c=dbc.get(0);
            // The chat is flagged and saved before the history row is built.
            c.hasnew=true;
            c.save();
            DbChatHistory dch=new DbChatHistory();
            dch.direction=event.direction;

            // mdate arrives as a string: "12345" becomes 12345L, while a non-numeric value throws
            // NumberFormatException and leaves the chat saved with hasnew=true but no history row.
            dch.mdate=Long.parseLong(event.mdate);
            dch.msg=event.message;
            // jobref holds NorvonorUtils.shortly(juuid), not the full juuid.
            dch.jobref=NorvonorUtils.shortly(event.juuid);
            dch.muuid=event.muuid;
            dch.save();
        }
    }
}
