/*
 * Turns album and photo request events from the EventBus into asynchronous Facebook Graph API
 * calls made with the current access token. Each callback reads the "data" array from the JSON
 * response, maps it with Gson to an array type and posts that array back on the bus; a Graph error
 * is instead posted as an ErrorEvent. The service subscribes in onStartCommand and unsubscribes in
 * onDestroy, so request events posted before it starts are not handled here.
 */
package net.norvonor.norvonor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.google.gson.Gson;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NorvonorFbService extends Service {
    public NorvonorFbService() {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start finds it registered already.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        MsgUtils.d("NorvonorFbService started");

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and so registers it again.
        return START_STICKY;
    }

    /**
     * The error code, the technical message and the user-facing message are packed into one
     * ErrorEvent, so subscribers need no Facebook types.
     */
    private void postErrorEvent( FacebookRequestError error ) {
        int code = error.getErrorCode();
        String msg = error.getErrorMessage();
        String errMsg = error.getErrorUserMessage();
        EventBus.getDefault().post(new ErrorEvent(code,msg,errMsg));
    }

    /**
     * The request path is the API version, then the current Profile's id, then "albums";
     * getCurrentProfile() must be non-null, meaning a logged-in profile, or building this path
     * throws.
     */
    @Subscribe
    public void fbAlbums( FbAlbumsEvent event ) {
        // retrieve the current user's albums
        GraphRequest gr = new GraphRequest( AccessToken.getCurrentAccessToken(),
                String.format("%s/%s/albums", "v2.8",Profile.getCurrentProfile().getId()),
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if ( response.getError() == null ) {
                    JSONObject resp = response.getJSONObject();
                    try {
                        Gson gson = new Gson();
                        FbAlbum[] albums = gson.fromJson( resp.getString("data"),FbAlbum[].class);
                        // The array itself is the event, so subscribers receive it through a
                        // method that takes an FbAlbum[] parameter.
                        EventBus.getDefault().post(albums);
                    }
                    catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                else {
                    postErrorEvent( response.getError() );
                }
            }
        });

        Bundle params = new Bundle();
        // The fields list limits the response to these album properties; the braces expand the
        // nested cover photo to just its link.
        params.putString("fields","id,name,type,count,cover_photo{link}");
        gr.setParameters(params);
        gr.executeAsync();
    }

    @Subscribe
    public void fbAlbumPhotos( PhotosInAlbumEvent event ) {
        // retrieve the photo ids of an album
        GraphRequest gr = new GraphRequest( AccessToken.getCurrentAccessToken(),
                String.format("%s/%s/photos", "v2.8", event.albumId),
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if ( response.getError() == null ) {
                    JSONObject resp = response.getJSONObject();
                    try {
                        Gson gson = new Gson();
                        PhotosInAlbum[] photoIds = gson.fromJson(resp.getString("data"), PhotosInAlbum[].class);
                        EventBus.getDefault().post(photoIds);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Errors from the photo request go out as the same ErrorEvent type as album
                    // errors, so subscribers cannot tell which request failed.
                    postErrorEvent( response.getError() );
                }
            }
        });

        Bundle params = new Bundle();
        // Only the id is requested, so each PhotosInAlbum carries just a photo id.
        params.putString("fields","id");
        gr.setParameters(params);
        gr.executeAsync();
    }

    private void getAlbumDetailsBatch( JSONArray alinfo ) {
        GraphRequestBatch gb = new GraphRequestBatch();

        for ( int i = 0; i < alinfo.length(); i++ ) {
            try {
                JSONObject al = alinfo.getJSONObject(i);
                MsgUtils.d((String)al.get("id"));
                GraphRequest gr = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        String.format("%s/%s", "v2.8", (String)al.get("id")),
                        null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if ( response.getError() == null ) {
                            JSONObject resp = response.getJSONObject();
                            MsgUtils.d(resp.toString());
                        }
                        else {
                            postErrorEvent( response.getError() );
                        }
                    }
                });

                Bundle params = new Bundle();
                params.putString("fields", "id,name,type,count,cover_photo");
                gr.setParameters(params);

                gb.add(gr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        gb.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                MsgUtils.d(graphRequests.toString());
            }
        });

        gb.executeAsync();
    }
}
