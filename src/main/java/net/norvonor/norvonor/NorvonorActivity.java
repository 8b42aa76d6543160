/*
 * Main screen that starts the app's background services, keeps a device location, and drives
 * sign-in and loading of the jobs and chat views through EventBus. Startup runs as a chain:
 * onCreate stores coordinates, onNorvonorServiceReady polls until both stored coordinates are
 * non-zero, and jinit then posts a RegisterEvent or LoginEvent or goes straight to showMain. The
 * NorvonorTokens reply is handled by onRegisterEvent, which fans out user, category, promo and
 * registration requests. A JobsLoadedEvent ends the chain by showing the two fragments, which the
 * bottom bar then swaps. Steps share state through NorvonorUtils keys such as latitude,
 * loginOrRegister, norvonorReady and lastShown, and events reach this class only between onStart
 * and onStop.
 */
package net.norvonor.norvonor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.michael.easydialog.EasyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.norvonor.jlib.BorderedCircleTransform;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the drawer's item listener, the chat fragment's creation callback, the quick preferences
 * dialog's result listener and the location listener for its own update requests.
 */
public class NorvonorActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, JFOnCreate,
        QuickPrefsFragment.QuickPrefsListener, LocationListener {
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Receives the "registrationComplete" local broadcast once registerReceiver has run. On
     * success it subscribes to the topic that gcmSubscribeTopic set aside while no token had been
     * sent.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Held so that showProgress opens at most one dialog and hideProgress can dismiss it.
     */
    private ProgressDialog pg;

    private TabLayout tabLayout;

    /**
     * Both fragments are created once in showMain and placed in the same container. The tab click
     * handlers hide one and show the other, and they do nothing while either is still null.
     */
    private NorvonorFragment jf;
    private ChatFragment cf;

    /**
     * Job uuids waiting for the chat fragment; drained in onNorvonorFragmentCreate.
     */
    private ArrayList<String> cfMessages = new ArrayList<>();

    /**
     * Set when getUserAttrs opens the quick preferences dialog and cleared in onSetPrefs, so a
     * repeated UserAttrs reply does not open a second dialog.
     */
    private boolean qpShowing;
    /**
     * Set in onResume and cleared only in onDestroy. showMain restores the last tab only while it
     * is true.
     */
    private boolean isVisible;
    /**
     * Set once the chat fragment reports its creation through onNorvonorFragmentCreate.
     */
    private boolean chatFragReady;
    /**
     * Keeps registerReceiver from adding the same receiver twice.
     */
    private boolean isReceiverRegistered;
    /**
     * True between onPause and onResume; getUserAttrs and onUserAttrsUpdated do nothing while it
     * is set.
     */
    private boolean isPaused;

    /**
     * Filled by onUserInfoEvent, or on the first drawer opening from the stored DbUInfo row.
     */
    private UInfo uInfo;

    // location stuff

    private LocationManager mLocationManager;
    /**
     * Stays 0,0 until a fix or the fallback is applied. The coordinates also go out with every
     * TopicSubscribeEvent.
     */
    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude

    /**
     * Best enabled provider as picked by getBestProvider. It is null when no provider is enabled,
     * and every requestLocationUpdates call checks for that.
     */
    private String mProviderName;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    /**
     * Request code that onRequestPermissionsResult matches for the fine location prompt.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

    // The minimum distance to change Updates in meters
    private final static int LOCATION_REFRESH_DISTANCE = 1600;

    // The minimum time between updates in milliseconds
    private final static int LOCATION_REFRESH_TIME = 600000; // 10 minutes


    /**
     * Keeps one fix per registration. It stores the coordinates and then stops updates, and
     * onResume registers again when the activity comes back.
     */
    @Override
    public void onLocationChanged(Location location) {
        MsgUtils.d("location changed!");
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        MsgUtils.d(String.format("lat:%f long:%f", latitude, longitude));
        // Coordinates are stored as strings; onNorvonorServiceReady parses them back with
        // Double.parseDouble and a "0.0" default.
        NorvonorUtils.putSP("latitude", Double.toString(latitude));
        NorvonorUtils.putSP("longitude", Double.toString(longitude));
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // removeUpdates runs only while the fine location permission is held, the same condition
        // as every registration in this class.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    /**
     * The status and provider callbacks are required by LocationListener and ignored here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}


    /**
     * Starts missing services, sets up Facebook and app links, builds the toolbar, drawer and tab
     * handlers, and ends by storing some coordinates and a reverse-geocoded place. setContentView
     * must come before every findViewById below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MsgUtils.d("NorvonorActivity create");
        super.onCreate(savedInstanceState);

        // Each service is started only when isMyServiceRunning does not find its class. A running
        // service would otherwise get another start command.
        if (!isMyServiceRunning(NorvonorService.class)) {
            Intent service = new Intent(this, NorvonorService.class);
            // The service is told to run with debugging off.
            service.putExtra("debug", false);
            startService(service);
        }
        if (!isMyServiceRunning(NorvonorDbService.class)) {
            Intent service = new Intent(this, NorvonorDbService.class);
            startService(service);
        }
        if (!isMyServiceRunning(NorvonorFbService.class)) {
            Intent service = new Intent(this, NorvonorFbService.class);
            startService(service);
        }

        NorvonorUtils.setupPicasso(this);

        // The SDK is initialised before the deferred app link fetch below and before the
        // AccessToken reads in register, login and doLogout.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // App Links stuff
        final Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            MsgUtils.d("App Link Target URL: " + targetUrl.toString());
        } else {
            // With no inbound link, a deferred link is fetched. Its promotion code is kept under
            // promoCode, sent as a UsePromoEvent in onRegisterEvent, and removed when
            // PromoStoredEvent arrives.
            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {

                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData != null) {
                                String promoCode = appLinkData.getPromotionCode();
                                if (promoCode != null) {
                                    NorvonorUtils.putSP("promoCode", promoCode);
                                }
                            }
                        }

                    });
        }
        setContentView(R.layout.activity_norvonor);

        // Only created here. It is registered by checkRegister through registerReceiver and
        // unregistered in onDestroy.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = NorvonorUtils.getB("sentTokenToServer");
                // sentTokenToServer is the flag that gcmSubscribeTopic and checkRegister also
                // read.
                if (sentToken) {
                    MsgUtils.d("registration token sent");
                    String topic = NorvonorUtils.getSP("topic");
                    if (topic != null) {
                        EventBus.getDefault().post(
                                new TopicSubscribeEvent(topic, latitude, longitude));
                    }
                } else {
                    MsgUtils.d("registration failed");
                }
            }
        };

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // hide the app title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Instance field of the toggle, so the profile header is filled only on the first
            // opening for each activity instance.
            boolean drawerSet = false;

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!drawerSet) {
                    // Before the UserInfo reply has arrived, the header falls back to the first
                    // stored DbUInfo row.
                    if (uInfo == null) {
                        DbUInfo dbInfo = DbUInfo.first(DbUInfo.class);
                        if (dbInfo != null) {
                            uInfo = new UInfo(dbInfo);
                        }
                    }
                    setUInfo();
                    drawerSet = true;
                }
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        ImageButton chat = (ImageButton) findViewById(R.id.chatItem);
        // Switches to the chat tab. It records the choice for showMain, marks the chat icon as
        // selected, greys the jobs label, hides the jobs fragment and shows the chat fragment.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastShown is read by showMain to restore this tab. Before showMain has created
                // both fragments there is nothing to switch.
                if (jf == null || cf == null) return;
                NorvonorUtils.putSP("lastShown", "chatFragment");
                ((ImageButton) findViewById(R.id.chatItem))
                        .setImageResource(R.drawable.ic_chat_32dp_selected);
                ((TextView) findViewById(R.id.mainItem))
                        .setTextColor(getResources().getColor(R.color.colorGrey));
                // Hide and show are committed as separate transactions. Both are queued and run
                // after this handler returns.
                getSupportFragmentManager().beginTransaction().hide(jf).commit();

                getSupportFragmentManager().beginTransaction().show(cf).commit();
                cf.norvonorFragmentShown();
            }
        });

        ImageButton options = (ImageButton) findViewById(R.id.sliderItem);
        // Opens the drawer from the left edge when it is closed; a second tap while it is open
        // does nothing.
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (!drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

        TextView norvonor = (TextView) findViewById(R.id.mainItem);
        // Mirror of the chat handler for the jobs tab. It also sets the user-visible hint on the
        // jobs fragment.
        norvonor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jf == null || cf == null) return;
                NorvonorUtils.putSP("lastShown", "norvonorFragment");
                ((ImageButton) findViewById(R.id.chatItem))
                        .setImageResource(R.drawable.ic_chat_32dp);
                ((TextView) findViewById(R.id.mainItem))
                        .setTextColor(getResources().getColor(R.color.colorNorvonor));
                getSupportFragmentManager().beginTransaction().hide(cf).commit();

                getSupportFragmentManager().beginTransaction().show(jf).commit();
                jf.norvonorFragmentShown();
                jf.setUserVisibleHint(true);
            }
        });

        // location stuff

        // Acquire a reference to the system Location Manager
        mLocationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Define the criteria how to select the location provider -> use
        // default
        Criteria criteria = new Criteria();
        // get the best enabled provider
        mProviderName = mLocationManager.getBestProvider(criteria, true);

        MsgUtils.d("provider:" + mProviderName);

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission the prompt is shown, and its answer arrives in
        // onRequestPermissionsResult. With the permission and a provider, updates start and the
        // last known fix seeds the coordinates at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    MY_PERMISSION_ACCESS_FINE_LOCATION);
        } else if (mProviderName != null) {
            MsgUtils.d("location available!");
            mLocationManager.requestLocationUpdates(mProviderName, LOCATION_REFRESH_TIME,
                    LOCATION_REFRESH_DISTANCE, this);
            // getLastKnownLocation may return null on a device with no cached fix. The fields then
            // stay 0,0 and the fallback below applies.
            location = mLocationManager.getLastKnownLocation(mProviderName);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

        MsgUtils.d(String.format("lat:%f long:%f", latitude, longitude));
        // A stored 0,0 is the "no fix" marker used throughout, so a missing fix is replaced by
        // fixed fallback coordinates here. The values are written to preferences so that
        // onNorvonorServiceReady stops waiting.
        if (latitude == 0 && longitude == 0) {
            // no location known, use the default one
            latitude = 30.263939;
            longitude = -97.760749;
        }
        NorvonorUtils.putSP("latitude", Double.toString(latitude));
        NorvonorUtils.putSP("longitude", Double.toString(longitude));
        storeLocation();
    }


    /**
     * Runs after the location prompt. A grant starts updates but leaves the coordinates as
     * onCreate set them (the fallback when no fix was known) until onLocationChanged fires. A
     * denial or cancel sets the fallback. Either way the coordinates are stored and geocoded
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start location updates
                    int permissionCheck =
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        MsgUtils.d("location accessible!");
                        // The manager and provider are looked up again only when onCreate left
                        // them null.
                        if (mLocationManager == null) {
                            mLocationManager =
                                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        }
                        // Define the criteria how to select the location
                        // provider -> use
                        // default
                        if (mProviderName == null) {
                            Criteria criteria = new Criteria();
                            // get the best enabled provider
                            mProviderName = mLocationManager.getBestProvider(criteria, true);
                            MsgUtils.d("provider:" + mProviderName);
                        }
                        // With every provider off there is none to ask.
                        if (mProviderName != null)
                            mLocationManager.requestLocationUpdates(mProviderName, LOCATION_REFRESH_TIME,
                                    LOCATION_REFRESH_DISTANCE, this);
                    }
                } else {
                    // no permission, fall back to the default location
                    latitude = 30.263939;
                    longitude = -97.760749;
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, including ones passed to the superclass, so the stored
        // coordinates are written again each time.
        MsgUtils.d(String.format("lat:%f long:%f", latitude, longitude));
        NorvonorUtils.putSP("latitude", Double.toString(latitude));
        NorvonorUtils.putSP("longitude", Double.toString(longitude));
        storeLocation();
    }

    /**
     * Reverse-geocodes the current fields to one address and stores its city and mapped state. Any
     * failure, including an empty result where get(0) throws IndexOutOfBoundsException, is only
     * logged, and city and state keep their earlier values.
     */
    private void storeLocation() {
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            MsgUtils.d(String.format("lat:%f long:%f", latitude, longitude));
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            // The admin area is translated through NorvonorUtils.mstates before storing.
            // onRegisterEvent only asks for promos when a state is stored.
            NorvonorUtils.putSP("state", NorvonorUtils.mstates.get(state));
            NorvonorUtils.putSP("city", city);
        } catch (Exception e) {
            MsgUtils.e(e.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Polls through EventBus. While either stored coordinate parses to 0 it posts the same event
     * again after 1000 ms, and that event returns here. For example, stored "30.2" and "0.0" keep
     * it waiting, and "30.2" and "-97.7" go to jinit. The loop ends only when both are non-zero or
     * this activity stops receiving events in onStop.
     */
    @Subscribe
    public void onNorvonorServiceReady(NorvonorServiceEvent event) {
        double lat = Double.parseDouble(NorvonorUtils.getSP("latitude", "0.0"));
        double lon = Double.parseDouble(NorvonorUtils.getSP("longitude", "0.0"));
        if (lat != 0 && lon != 0) {
            MsgUtils.d("location info available!, will get jobs");
            jinit();
        } else {
            MsgUtils.d("waiting for location info to be available");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new NorvonorServiceEvent());
                }
            }, 1000);
        }
    }

    /**
     * Reacts only to the chat fragment. Queued job uuids are posted as NewAcceptEvent in the order
     * they were queued, so the fragment gets them once it can listen.
     */
    @Override
    public void onNorvonorFragmentCreate(Fragment fragment) {
        if (fragment.getTag().equalsIgnoreCase("ChatFragment")) {
            chatFragReady = true;
            if (!cfMessages.isEmpty()) {
                while (!cfMessages.isEmpty()) {
                    String juuid = cfMessages.remove(0);
                    EventBus.getDefault().post(new NewAcceptEvent(juuid));
                }
            }
        }
    }

    /**
     * Chooses the next startup step. The connectivity check only shows a warning and does not stop
     * the flow.
     */
    private void jinit() {

        // check internet
        checkInternet();
        // can't do anything without auth token or user Id
        if (NorvonorUtils.getSP("auth_token") == null
                || NorvonorUtils.getSP("user_id") == null) {
            register();
            return;
        }

        // loginOrRegister is set by onRegisterEvent and cleared by onResume when not ready, by
        // redoAll and by onDestroy. A cleared flag forces a fresh login even when tokens are
        // stored.
        boolean login = NorvonorUtils.getB("loginOrRegister");
        if (!login) {
            login();
        } else {
            showMain();
        }
    }

    /**
     * Shows an indefinite warning when there is no active network. RETRY only runs this check
     * again and does not restart jinit.
     */
    private void checkInternet() {
        // check internet
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_internet),
                            Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInternet();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            View sbview = snackbar.getView();
            TextView textView = (TextView) sbview.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Shown on NoBackendEvent. Unlike checkInternet, its RETRY button reruns the whole jinit step.
     */
    private void warnNoBackend() {

        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_norvonor),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jinit();
            }
        });
        snackbar.setActionTextColor(Color.RED);
        View sbview = snackbar.getView();
        TextView textView = (TextView) sbview.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Safe to call repeatedly: each fragment is added only once, under the tags that
     * onAttachFragment and newNotification look up. The stored lastShown value chooses which tab
     * handler to run, "norvonorFragment" by default. A value matching neither name switches
     * nothing. norvonorReady is set even when the activity is not visible.
     */
    private void showMain() {
        if (cf == null) {
            MsgUtils.d("creating chat fragment");
            // create chat fragment
            cf = ChatFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.mainBody, cf, "ChatFragment")
                    .commit();
        }
        if (jf == null) {
            MsgUtils.d("creating norvonor fragment");
            // create jobs fragment
            jf = NorvonorFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.mainBody, jf, "NorvonorFragment")
                    .commit();
        }

        String lastShown = NorvonorUtils.getSP("lastShown");
        if (lastShown == null) {
            // first time
            lastShown = "norvonorFragment";
        }
        MsgUtils.d("last shown:" + lastShown);
        if (lastShown.equalsIgnoreCase("norvonorFragment")) {
            TextView norvonor = (TextView) findViewById(R.id.mainItem);
            if (isVisible) {
                // callOnClick runs the same handler as a tap, so the saved choice, icon, colours
                // and fragment visibility are all applied by one path.
                norvonor.callOnClick();
            }
        } else if (lastShown.equalsIgnoreCase("chatFragment")) {
            ImageButton chat = (ImageButton) findViewById(R.id.chatItem);
            if (isVisible) {
                chat.callOnClick();
            }
        }
        MsgUtils.d("Norvonor Ready: isvisible:" + isVisible);
        // Once set, onResume takes the refresh path instead of restarting jinit. It is reset only
        // through NorvonorUtils.clearAllFlags in doLogout.
        NorvonorUtils.putB("norvonorReady", true);

    }

    /**
     * Wires the chat fragment back to this activity so that onNorvonorFragmentCreate fires.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // The tag is the one showMain gives the chat fragment.
        if (fragment.getTag().equalsIgnoreCase("ChatFragment")) {
            ((ChatFragment) fragment).setOnCreateCallback(this);
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the drawer header from uInfo, so uInfo must be set before the call. The photo is
     * loaded at 80 by 80, centre-cropped and drawn as a bordered circle. Tapping the header opens
     * ProfileActivity.
     */
    private void setUInfo() {
        TextView userName = (TextView) findViewById(R.id.userName);
        String nameFormat = getResources().getString(R.string.user_name);
        userName.setText(String.format(nameFormat, uInfo.firstname, uInfo.lastname));
        ImageView pic = (ImageView) findViewById(R.id.userPic);
        NorvonorUtils.picasso(getApplicationContext()).load(NorvonorUtils.makeUrl(uInfo.photofile))
                .resize(80, 80).centerCrop()
                .transform(new BorderedCircleTransform())
                .into(pic);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.profile);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent =
                        new Intent(NorvonorActivity.this.getApplicationContext(),
                                ProfileActivity.class);
                startActivity(profileIntent);
            }
        });
    }

    /**
     * Each of the three known items starts its own screen, the help item through ACTION_VIEW on
     * the help_link URL. The drawer is closed for any item, and returning true marks the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        // activity launches
        int id = item.getItemId();
        boolean replaceNav = false;
        Fragment navFragment = null;
        if (id == R.id.nav_disco_settings) {
            Intent discoPage = new Intent(this, DiscoSettings.class);
            startActivity(discoPage);
        } else if (id == R.id.nav_app_settings) {
            Intent appPage = new Intent(this, AppSettings.class);
            startActivity(appPage);
        } else if (id == R.id.nav_help) {
            Intent helpPage = new Intent(Intent.ACTION_VIEW);
            helpPage.setData(Uri.parse(getResources().getString(R.string.help_link)));
            startActivity(helpPage);
        }

        if (replaceNav) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainBody, navFragment, "OptionsFragment")
                    .commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * When startup has not finished, it clears the login flag and reruns jinit. Otherwise, once
     * the database service is ready, it checks the preference-change flags in order: radius, then
     * category, then archived chats. Each flag is removed before acting, so it fires once. With
     * both radius and category set, this resume rebuilds for the radius and the next resume
     * rebuilds again for the category.
     */
    @Override
    protected void onResume() {
        MsgUtils.d("NorvonorActivity resume");
        super.onResume();
        isVisible = true;
        isPaused = false;
        if (!NorvonorUtils.getB("norvonorReady")) {
            MsgUtils.d("Norvonor Not Ready");
            NorvonorUtils.putB("loginOrRegister", false);
            jinit();
        } else {
            // db service is ready
            if (NorvonorUtils.getB("dbServiceReady")) {
                if (NorvonorUtils.getB(getResources().getString(R.string.sradiusPrefUpdate))) {
                    NorvonorUtils.rmSP(getResources().getString(R.string.sradiusPrefUpdate));
                    MsgUtils.d("Search Radius changed, resetting all data");
                    // clear all tables and reload
                    redoAll();
                } else if (NorvonorUtils.getB(getResources().getString(R.string.jobcatPrefUpdate))) {
                    NorvonorUtils.rmSP(getResources().getString(R.string.jobcatPrefUpdate));
                    MsgUtils.d("Job category changed, resetting all data");
                    // clear all tables and reload
                    redoAll();
                } else {
                    if (NorvonorUtils.getB(getResources().getString(R.string.archivedChatsPrefUpdate))) {
                        NorvonorUtils.rmSP(getResources().getString(R.string.archivedChatsPrefUpdate));
                        EventBus.getDefault().post(new ArchivedChatsEvent(true));
                    }
                    showMain();
                }
            }
            // restart location services
            int permissionCheck =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            // Updates are registered again here because onPause and onLocationChanged remove them.
            // This only happens on the ready path.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED && mProviderName != null) {
                mLocationManager.requestLocationUpdates(mProviderName, LOCATION_REFRESH_TIME,
                        LOCATION_REFRESH_DISTANCE, this);
            }

        }
    }

    /**
     * Each retry runs the whole method again, so ClearAllTablesEvent is re-posted and the flag
     * re-cleared every 100 ms until getNext returns 0.
     */
    private void redoAll() {
        NorvonorUtils.putB("loginOrRegister", false);
        EventBus.getDefault().post(new ClearAllTablesEvent());
        // Posts a ClearAllTablesEvent and clears loginOrRegister first, so the jinit call at the
        // end goes through login again rather than straight to showMain.
        // Not cleared yet (the database service is not listening): asked again in 100 ms, without
        // holding the main thread.
        if (0 != NorvonorUtils.getNext(this)) {
            MsgUtils.d("will wait for clearing counters");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MsgUtils.d("waiting for clearing counters");
                    redoAll();
                }
            }, 100);
            return;
        }
        jinit();
    }

    @Override
    protected void onPause() {
        MsgUtils.d("NorvonorActivity pause");
        super.onPause();
        // Marks the activity paused and stops location updates, which onResume registers again.
        isPaused = true;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }

    }

    /**
     * Events posted while the activity is stopped are not delivered to it. That includes the
     * one-second NorvonorServiceEvent retry.
     */
    @Override
    protected void onStop() {
        MsgUtils.d("NorvonorActivity stop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        MsgUtils.d("NorvonorActivity start");
        super.onStart();
        // Registration here, paired with the unregister in onStop, limits every @Subscribe method
        // to the started period.
        EventBus.getDefault().register(this);
    }

    /**
     * The drawer is closed whenever the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        MsgUtils.d("NorvonorActivity restart");
        super.onRestart();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered even if registerReceiver never ran. Clearing
        // loginOrRegister makes the next jinit log in again.
        MsgUtils.d("NorvonorActivity destroy");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        isVisible = false;
        NorvonorUtils.putB("loginOrRegister", false);
    }

    /**
     * Compares class names against the services that getRunningServices reports, with no limit on
     * how many are listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                MsgUtils.d("S:" + serviceClass.getName() + " is running");
                return true;
            }
        }
        MsgUtils.d("S:" + serviceClass.getName() + " is not running");
        return false;
    }

    /**
     * The filter action must match the "registrationComplete" broadcast that registration sends
     * for the receiver to fire.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only on SUCCESS. A fixable problem shows the platform's error dialog, and any
     * other problem is logged. Either way the caller skips its Play services work.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                MsgUtils.d("This device is not supported.");
            }
            return false;
        }
        // play services available
        return true;
    }

    /**
     * Opens the "Loading jobs" dialog only when none is open. onJobsLoadedEvent closes it through
     * hideProgress.
     */
    private void showProgress() {
        if (pg == null) {
            pg = new ProgressDialog(this);
            pg.setMessage("Loading jobs");
            pg.show();
        }
    }

    /**
     * pg is nulled even when already null, so the next showProgress creates a new dialog.
     */
    private void hideProgress() {
        if (pg != null) {
            pg.dismiss();
        }
        pg = null;
    }

    /**
     * Posts a RegisterEvent with the current Facebook token and the default locale. The reply
     * comes back as NorvonorTokens in onRegisterEvent.
     */
    private void register() {
        String fbid = AccessToken.getCurrentAccessToken().getToken();
        if (fbid == null) {
            MsgUtils.wtf("fbid null. how did we get here?");
            return;
        }
        String fbtok = AccessToken.getCurrentAccessToken().getToken();
        HashMap<String, String> settings = new HashMap<>();
        settings.put("locale", Locale.getDefault().toString());
        EventBus.getDefault().post(new RegisterEvent(fbtok, settings));
    }

    /**
     * Same reply path as register, with the Facebook user id added.
     */
    private void login() {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("locale", Locale.getDefault().toString());
        String fbid = AccessToken.getCurrentAccessToken().getUserId();
        String fbtok = AccessToken.getCurrentAccessToken().getToken();
        EventBus.getDefault().post(new LoginEvent(fbid, fbtok, settings));
    }

    /**
     * An expires value of 0 is not written, so the earlier stored expiry stays.
     */
    private void saveJt(NorvonorTokens jt) {
        NorvonorUtils.putSP("access_token", jt.access_token);
        NorvonorUtils.putSP("auth_token", jt.auth_token);
        if (jt.expires != 0) {
            NorvonorUtils.putL("expires", jt.expires);
        }
    }

    /**
     * The receiver is registered before the registration service starts, so its completion
     * broadcast can be caught. The service is not started once a token has been sent.
     */
    private void checkRegister() {
        // gcm registration
        registerReceiver();
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            boolean sentToken = NorvonorUtils.getB("sentTokenToServer");
            if (!sentToken) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    /**
     * NorvonorTokens is the reply to both RegisterEvent and LoginEvent. Tokens and the flag are
     * saved before the follow-up requests go out, so a jinit call made meanwhile goes to showMain
     * instead of logging in again. The progress dialog stays up until onJobsLoadedEvent.
     */
    @Subscribe
    public void onRegisterEvent(NorvonorTokens event) {
        showProgress();
        saveJt(event);
        NorvonorUtils.putB("loginOrRegister", true);
        EventBus.getDefault().post(new MyIdEvent());
        EventBus.getDefault().post(new GetJobCatsEvent());
        EventBus.getDefault().post(new UserInfoEvent());
        // A code saved from a deferred app link is sent after every login until PromoStoredEvent
        // removes it.
        if (NorvonorUtils.getSP("promoCode") != null) {
            EventBus.getDefault().post(new UsePromoEvent(NorvonorUtils.getSP("promoCode")));
        }
        String state = NorvonorUtils.getSP("state");
        String city = NorvonorUtils.getSP("city");
        // Current promos are asked for only after storeLocation has mapped a state. The city may
        // still be null.
        if (state != null) {
            EventBus.getDefault().post(new PromosNowEvent(state, city));
        }
        EventBus.getDefault().post(new PromoCountEvent());
        checkRegister();
    }

    @Subscribe
    public void onPromoCodeStoredEvent(PromoStoredEvent event) {
        NorvonorUtils.rmSP("promoCode");
    }

    /**
     * When dates are present, index 0 is kept as promoStart and index 1 as promoEnd, so at least
     * two entries are expected.
     */
    @Subscribe
    public void onPromosNowEvent(PromosNowResponseHolder event) {
        PromosNowResponseEvent promo = event.promo;
        if (promo.dates != null) {
            NorvonorUtils.putI("promoStart", promo.dates[0]);
            NorvonorUtils.putI("promoEnd", promo.dates[1]);
        }
    }

    @Subscribe
    public void onPromoCountEvent(PromoCountResponseEvent event) {
        NorvonorUtils.putI("promoCount", event.pcount);
    }


    /**
     * The stored table keeps a single row: earlier rows are deleted before this one is saved. The
     * drawer fallback reads that row.
     */
    @Subscribe
    public void onUserInfoEvent(UInfo event) {
        uInfo = event;
        DbUInfo.deleteAll(DbUInfo.class);
        DbUInfo dbUInfo = new DbUInfo(event);
        dbUInfo.save();
    }

    /**
     * jinit needs this id together with auth_token; without both it registers again.
     */
    @Subscribe
    public void onMyIdEvent(MyId event) {
        // store my id in sp
        NorvonorUtils.putSP("user_id", event.id);
    }

    @Subscribe
    public void onJobCatsEvent(JobCats event) {
        NorvonorUtils.putSPA(NorvonorUtils.SP_JOB_CATS, event.cats);
        // asked for once the categories are stored: the search preferences dialog lists them
        EventBus.getDefault().post(new UserAttrsEvent());
    }

    /**
     * Ignored while paused. The attributes replace the single stored row. A missing category or a
     * zero radius opens the quick preferences dialog unless it is already open. In that case the
     * method returns early and skips the notification flags and the about tip. Complete attributes
     * load jobs and subscribe to the category topic.
     */
    @Subscribe
    public void getUserAttrs(UserAttrs userAttrs) {
        if (!isPaused) {
            // store in database
            DbUserAttrs dbua = new DbUserAttrs(userAttrs);
            DbUserAttrs.deleteAll(DbUserAttrs.class);
            dbua.save();
            if (userAttrs.jobcat == null || userAttrs.sradius == 0) {
                if (qpShowing) {
                    return;
                }
                FragmentManager fm = getSupportFragmentManager();
                QuickPrefsFragment pf =
                        QuickPrefsFragment.newInstance(getResources().getString(R.string.set_search_prefs));
                pf.show(fm, "fragment_quick_prefs");
                qpShowing = true;
            } else {
                NorvonorUtils.putSP("radiusu", userAttrs.radiusu);
                EventBus.getDefault().post(new LoadJobsEvent());
                gcmSubscribeTopic(userAttrs.jobcat);
            }
            NorvonorUtils.putB("msgsNotif", userAttrs.msgsNotif);
            NorvonorUtils.putB("jobsNotif", userAttrs.jobsNotif);
            showAboutTip(userAttrs);
        }
    }

    /**
     * Called when the quick preferences dialog returns. Jobs are reloaded once the update is
     * confirmed in onUserAttrsUpdated, not here.
     */
    @Override
    public void onSetPrefs(UserAttrs userAttrs) {
        qpShowing = false;
        NorvonorUtils.putSP("radiusu", userAttrs.radiusu);
        EventBus.getDefault().post(new UserAttrsUpdateEvent(userAttrs));
        gcmSubscribeTopic(userAttrs.jobcat);
        // store in database
        DbUserAttrs dbua = new DbUserAttrs(userAttrs);
        DbUserAttrs.deleteAll(DbUserAttrs.class);
        dbua.save();
    }

    /**
     * With a token already sent, it subscribes at once using the current coordinates. Otherwise
     * the topic is saved under "topic", and the registration receiver subscribes when the token
     * goes out. Nothing happens when Play services are unavailable.
     */
    private void gcmSubscribeTopic(String topic) {
        if (checkPlayServices()) {
            boolean sentToken = NorvonorUtils.getB("sentTokenToServer");
            if (sentToken) {
                EventBus.getDefault().post(new TopicSubscribeEvent(
                        topic, latitude, longitude));
            } else {
                NorvonorUtils.putSP("topic", topic);
            }
        }
    }

    @Subscribe
    public void onUserAttrsUpdated(UserAttrsUpdatedEvent event) {
        // no need to load jobs while paused
        if (!isPaused) {
            EventBus.getDefault().post(new LoadJobsEvent());
        }
    }

    /**
     * Ends the chain started in onRegisterEvent by closing the loading dialog and showing the
     * fragments.
     */
    @Subscribe
    public void onJobsLoadedEvent(JobsLoadedEvent event) {
        MsgUtils.d("jobs loaded event");
        hideProgress();
        showMain();
    }

    @Subscribe
    public void onError(ErrorEvent event) {
        // The application context is used so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), event.error, Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onInvalidUser(ReRegister event) {
        doLogout();
    }

    /**
     * Revokes the app's Facebook permissions. The callback does not look at the response: it logs
     * out, posts LogoutEvent, clears stored flags and tokens, stops all three services and
     * restarts MainActivity at the top of a task.
     */
    private void doLogout() {
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
                HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
                EventBus.getDefault().post(new LogoutEvent());
                // clear stored flags and tokens
                NorvonorUtils.clearAllFlags();
                NorvonorUtils.clearJt();
                stopService(new Intent(NorvonorActivity.this, NorvonorService.class));
                stopService(new Intent(NorvonorActivity.this, NorvonorDbService.class));
                stopService(new Intent(NorvonorActivity.this, NorvonorFbService.class));
                Intent loginPage =
                        new Intent(getApplicationContext(), MainActivity.class);
                loginPage
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginPage);
            }
        }).executeAsync();
    }

    @Subscribe
    public void onNoBackend(NoBackendEvent event) {
        warnNoBackend();
    }

    /**
     * Marks the chat icon only when the chat fragment exists and is hidden. The change runs
     * through runOnUiThread because the event may arrive on another thread. A tab click resets the
     * icon.
     */
    @Subscribe
    public void newNotification(NewNotificationEvent event) {
        MsgUtils.d("Notifications!");
        Fragment f = getSupportFragmentManager().findFragmentByTag("ChatFragment");
        if (f != null && !f.isVisible()) {
            // chat fragment is not visible, show notification alert
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton) findViewById(R.id.chatItem))
                            .setImageResource(R.drawable.ic_chat_notif_32dp);
                }
            });
        }
    }

    /**
     * Per-instance flag, so a new activity instance can show the tip again.
     */
    private boolean aboutOnce = false;

    /**
     * Points a tip at the drawer button when the user has no about text. It shows at most once per
     * instance. Null attributes and a non-empty about both return early, without setting the flag.
     */
    private void showAboutTip(UserAttrs userAttrs) {
        if (aboutOnce) { // already shown once
            return;
        }
        if (userAttrs == null) {
            MsgUtils.d("No UserAttrs");
            return;
        }
        String about = userAttrs.about;
        if (about != null && about.length() > 0) {
            MsgUtils.d("AboutTip: " + about);
            return;
        }
        ImageButton view = (ImageButton) findViewById(R.id.sliderItem);
        new EasyDialog(this)
                .setLayoutResourceId(R.layout.about_tip)
                .setBackgroundColor(getResources().getColor(R.color.colorNorvonor))
                .setLocationByAttachedView(view)
                .setTouchOutsideDismiss(true)
                .setMatchParent(false)
                .setMarginLeftAndRight(24, 24)
                .setAnimationTranslationShow(0, 1000, -600, 100, -50, +50, 0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(0, 500, -50, 800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .show();
        aboutOnce = true;
    }
}
