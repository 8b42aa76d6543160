/*
 * Shows one business's location as a fixed marker on a map at zoom 16. onCreateView inflates the
 * layout, starts the MapView, and looks up the business in local storage by the "bizid" argument.
 * If a row is found, set draws the map at once. If not, the fragment subscribes to the default
 * EventBus and posts a BizEvent, and onBizIdEvent takes the matching BizResponse, saves it and
 * draws the map. set parses the business's stored location JSON into the latitude and longitude
 * used for both the marker and the camera.
 */
package net.norvonor.norvonor;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.List;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Job Location Slider Fragment
 * Creates a Map fragment that centers on the marker for the job.
 */
public class LocationFragment extends Fragment {
    private MapView mapView;
    private DbBizInfo bizInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<DbBizInfo> allbiz = null;
        View v = inflater.inflate(R.layout.location_slider, container, false);
        // Set only by newInstance; onBizIdEvent reads the same key again to match replies to this
        // fragment.
        String bizid = getArguments().getString("bizid");

        mapView = (MapView) v.findViewById(R.id.map);
        // A MapView needs the host's lifecycle calls passed to it by hand: onCreate here, onResume
        // in set and onDestroy in onDestroy.
        mapView.onCreate(savedInstanceState);

        try {
            // A SQLite error leaves allbiz null, so it is handled the same as finding no stored
            // row.
            allbiz = DbBizInfo.find(DbBizInfo.class, "bizid = ?", bizid);
        } catch (SQLiteException e) {}

        if (allbiz == null || allbiz.isEmpty()) {
            // Registering before the post means a reply delivered during the post still finds this
            // subscriber.
            EventBus.getDefault().register(this);
            EventBus.getDefault().post(new BizEvent(bizid));
        }
        else {
            // If several rows share the bizid, only the first is shown.
            bizInfo = allbiz.get(0);
            set(v, bizInfo);
        }

        return v;
    }

    /**
     * The argument bundle is kept by the framework when the fragment is recreated, so onCreateView
     * can still read the bizid afterwards.
     */
    public static LocationFragment newInstance(String bizid) {
        LocationFragment f = new LocationFragment();
        Bundle b = new Bundle();
        b.putString("bizid",bizid);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply still awaited is dropped with the view; a new view asks again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBizIdEvent(BizResponse event) {
        // Another business's reply is left for the fragment that asked for it.
        if (!getArguments().getString("bizid").equals(event.biz.bizid)) return;
        // After the first matching reply the fragment stops listening, so later replies cannot
        // draw a second marker.
        EventBus.getDefault().unregister(this);
        bizInfo = event.biz;
        // Stored locally so that the next view for this bizid is filled from the lookup in
        // onCreateView without posting another request.
        bizInfo.save();
        set(getView(), bizInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the mapView.onCreate call made in onCreateView.
        mapView.onDestroy();
    }

    private void set(View v, final DbBizInfo bizInfo) {
        // The map is resumed only once the business data is at hand, so nothing is drawn before a
        // location is known.
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MsgUtils.d("map!");
                // The location field holds JSON text for a DbLocation; its latitude and longitude
                // serve as both the marker position and the camera target.
                DbLocation loc = new Gson().fromJson(bizInfo.location, DbLocation.class);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.addMarker(new MarkerOptions().position(new LatLng(loc.latitude, loc.longitude)));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(loc.latitude, loc.longitude))
                        .zoom(16).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // With gestures off the user cannot pan away, so the view stays centered on the
                // marker.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });
    }

}
