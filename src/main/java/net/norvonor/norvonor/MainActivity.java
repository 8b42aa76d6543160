/*
 * Launch activity that gets a Facebook login with the requested read permissions and then opens
 * NorvonorActivity. On each resume fbinit2 initializes the SDK. If no token is there yet, it polls
 * for about five seconds in the background before deciding. With no token it shows the full-screen
 * intro pager and login button; otherwise validate refreshes the token and either moves on or asks
 * again for declined permissions. Login results come back through onActivityResult into
 * callbackManager, which hands them to the shared callback.
 */
package net.norvonor.norvonor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.norvonor.jlib.MsgUtils;

/**
 *  Starting point for the app.
 * <p/>
 * Check for valid FB perms. If not, get them, and do the rest.
 */
public class MainActivity extends AppCompatActivity {
    private LoginButton loginButton;
    private MyPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TextView[] dots;
    /**
     * Created during SDK setup; it must exist before a login button registers with it and before
     * onActivityResult forwards to it.
     */
    private CallbackManager callbackManager;
    /**
     * Guard flag, read and set only in doNext.
     */
    private boolean doNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set here; loginPage or loginContinue picks one later, after the token check
        // started from onResume.
        super.onCreate(savedInstanceState);
    }

    private void fbinit() {
        // Asynchronous variant: the token check runs inside the SDK's init callback and does no
        // polling.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                // callbackManager needs to be a global class property
                MsgUtils.d("Fb init complete");
                callbackManager = CallbackManager.Factory.create();
                // and now we check the accessToken for validity..
                if (AccessToken.getCurrentAccessToken() == null) {
                    loginPage();
                } else {
                    // we have one, check perms in validate
                    validate();
                }
            }
        });
    }

    // Initializes the SDK synchronously; if no token is available yet, polls for it before deciding.
    private void fbinit2() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        MsgUtils.d("Fb init complete");
        // A new CallbackManager is made on every resume, and buttons registered after this point
        // use it.
        callbackManager = CallbackManager.Factory.create();
        if (AccessToken.getCurrentAccessToken() == null ) {
            waitForFacebookSdk();
        } else {
            validate();
        }
    }

    private void waitForFacebookSdk() {
        MsgUtils.d("wait for fb init complete");
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                int tries = 0;
                // Sleeps one second per try, at most five tries, and stops early once a token
                // appears. For example, a token that shows up after 2 s ends the loop after two or
                // three sleeps.
                while (tries < 5 && AccessToken.getCurrentAccessToken() == null) {
                    tries++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the main thread, so init can safely change the layout from
                // here.
                init();
            }
        };

        asyncTask.execute();
    }
    private void init() {
        // Same choice as fbinit2, made after the wait; a token that is still missing leads to the
        // login page.
        if (AccessToken.getCurrentAccessToken() == null) {
            loginPage();
        } else {
            validate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        MsgUtils.d("MainActivity pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MsgUtils.d("MainActivity resume");
        fbinit2();
    }

    private void validate() {
        // The callback gets the refreshed token, whose declined permissions decide between moving
        // on and asking again.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {

            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                MsgUtils.d("refreshed facebook tokens. checking permissions...");
                if (permsMet(accessToken))
                    doNext();
                else
                    loginContinue();
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                // Log out of FB if token cannot be refreshed..
                LoginManager.getInstance().logOut();
                // After logging out there is no current token, so the login page starts a fresh
                // login.
                loginPage();
            }
        });
    }


    /**
     * Success, cancel and error all re-check a token, and any token with no declined permissions
     * moves on. Otherwise success asks again for what was declined, while cancel and error log out
     * to the login page.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            MsgUtils.d("on success");
            if (permsMet(loginResult.getAccessToken())) {
                doNext();
            } else loginContinue();
        }

        @Override
        public void onCancel() {
            MsgUtils.d("login cancel");
            if (permsMet(AccessToken.getCurrentAccessToken())) {
                doNext();
            } else {
                LoginManager.getInstance().logOut();
                loginPage();
            }
        }

        @Override
        public void onError(FacebookException e) {
            MsgUtils.d("login error");
            if (permsMet(AccessToken.getCurrentAccessToken())) {
                doNext();
            } else {
                LoginManager.getInstance().logOut();
                loginPage();
            }
        }
    };

    /**
     * True only for a non-null token whose declined-permission set is empty; a null token gives
     * false. Only declined permissions are checked, not which ones were granted.
     */
    public boolean permsMet(AccessToken accessToken) {
        if (accessToken != null) {
            Set<String> dps = accessToken.getDeclinedPermissions();
            if (dps.size() == 0)
                return true;
        }
        return false;
    }

    private void doNext() {
        // launch the main page once; clear the history up to this point.
        if (!doNext) {
            Intent mainPage = new Intent(this, NorvonorActivity.class);
            mainPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainPage);
            // Finishing removes the login screen from the back stack, so Back does not return to
            // it.
            finish();
            // Never reset in this class, so later resumes of this instance do not launch
            // NorvonorActivity again.
            doNext = true;
        }
    }

    private void loginContinue() {
        MsgUtils.d("login continue page");
        // Unlike loginPage, this sets neither the full-screen flag nor the intro pager.
        setContentView(R.layout.activity_main);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // The callback is registered before the login request below, so the request's result
        // reaches it.
        loginButton.registerCallback(callbackManager, callback);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Set<String> dps;
        // request any missing permissions..
        if (accessToken != null) {
            dps = accessToken.getDeclinedPermissions();
        } else {
            // With no token at all, all six default permissions are requested, the same list
            // loginPage gives the button.
            String defperm = "email,user_friends,user_photos,user_location,user_work_history,user_education_history";
            dps = new HashSet<>(Arrays.asList(defperm.split(",")));
        }

        // An empty declined set, for example a token that has declined nothing, goes straight on.
        if (dps.size() == 0) {
            doNext();
        } else {
            // The result comes back through onActivityResult to callback.onSuccess, which checks
            // again and can return here for anything still declined.
            String[] p = new String[dps.size()];
            dps.toArray(p);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(p));
        }
        MsgUtils.d("login continue setup complete");
    }

    private void loginPage() {
        MsgUtils.d("login page");
        // Full Screen!
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // One comma-joined string is split into six permission names.
        loginButton.setReadPermissions(Arrays.asList("email,user_friends,user_photos,user_location,user_work_history,user_education_history".split(",")));
        loginButton.registerCallback(callbackManager, callback);

        // This will set up the dots and the viewpager.
        pager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        addDots();
        MsgUtils.d("login page setup complete");
    }

    public void addDots() {
        // One dot per page; the adapter counts three pages.
        dots = new TextView[pagerAdapter.getCount()];

        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }

        // The pager opens on page 0, so the first dot starts highlighted.
        dots[0].setTextColor(getResources().getColor(R.color.app_green));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to gray before the selected one turns green, so only one is
                // ever highlighted. Swiping to page 2, for example, leaves dots 0 and 1 gray and
                // makes dot 2 green.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
                }

                dots[position].setTextColor(getResources().getColor(R.color.app_green));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            IntroSlider slider;

            // Positions 0 to 2 map to the three intro texts and images; the default case covers
            // any position past those three counted pages.
            switch (pos) {
                case 0:
                    slider = IntroSlider.newInstance(NorvonorUtils.rGet(R.string.intro1), R.drawable.intro_1);
                    break;
                case 1:
                    slider = IntroSlider.newInstance(NorvonorUtils.rGet(R.string.intro2), R.drawable.intro_2);
                    break;
                case 2:
                    slider = IntroSlider.newInstance(NorvonorUtils.rGet(R.string.intro3), R.drawable.intro_3);
                    break;
                default:
                    slider = IntroSlider.newInstance("Why?", R.drawable.intro_1);
                    break;
            }
            return slider;
        }

        @Override
        public int getCount() {
            return 3;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MsgUtils.d(String.format("reqcode:%d, rescode:%d", requestCode, resultCode));
        // Hands results from the Facebook login screen to callbackManager, which passes them on to
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
