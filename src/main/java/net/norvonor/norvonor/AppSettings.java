/*
 * A settings screen that shows the user's notification, archived-chat and distance-unit
 * preferences, and offers logout, sharing, Facebook invites and a page like button. On start it
 * registers on the EventBus and posts a UserAttrsEvent. The UserAttrs reply fills the widgets,
 * then listeners are attached that write changes straight into the held userAttrs. The
 * archived-chats choice is kept in a separate field and is copied into userAttrs only when the
 * user navigates up; at that point the attributes are stored locally and broadcast as a
 * UserAttrsUpdateEvent. The invite dialog's result reaches its callbacks through onActivityResult
 * and the stored CallbackManager.
 */
package net.norvonor.norvonor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;

import java.util.Date;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static net.norvonor.jlib.Constants.PROMO_COUNT;
import static net.norvonor.jlib.Constants.PROMO_END;
import static net.norvonor.jlib.Constants.PROMO_START;

/**
 *
 * App settings.
 *
 */
public class AppSettings extends AppCompatActivity {
    /**
     * Replaced by a new instance each time an invite dialog opens, so onActivityResult routes
     * results to the callback of the latest dialog.
     */
    private CallbackManager sCallbackManager;
    /**
     * The UserAttrs last received from the EventBus. The switch and radio listeners change it in
     * place, and it stays null until the first reply arrives.
     */
    private UserAttrs userAttrs;
    /**
     * The pending archived-chats choice. On leaving it is compared with userAttrs.archivedChats to
     * detect a change.
     */
    private boolean archivedChats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_alpha_24dp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getResources().getString(R.string.title_activity_app_settings));
        toolbar.setTitleTextColor(0xFF757575);

        // LinkMovementMethod makes the links inside these three texts respond to taps.
        TextView tx = (TextView)findViewById(R.id.pp);
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        tx = (TextView)findViewById(R.id.tos);
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        tx = (TextView)findViewById(R.id.lics);
        tx.setMovementMethod(LinkMovementMethod.getInstance());

        tx = (TextView)findViewById(R.id.nav_logout);
        final AppSettings settings = this;

        tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until the Graph request completes and is dismissed
                // just before MainActivity starts.
                final ProgressDialog pg =  new ProgressDialog(settings);
                pg.setMessage(getResources().getString(R.string.logging_out));
                pg.show();

                /* Remove permissions on FB, then logout*/
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/permissions/",
                        null,
                        HttpMethod.DELETE,
                        new GraphRequest.Callback() {
                            // Runs whatever the response is, because the response is never
                            // inspected: even if removing the permissions fails, the user is still
                            // logged out locally and the services are stopped.
                            public void onCompleted(GraphResponse response) {
                                LoginManager.getInstance().logOut();
                                EventBus.getDefault().post(new LogoutEvent());
                                NorvonorUtils.clearJt();
                                NorvonorUtils.clearAllFlags();
                                // stop all services
                                stopService(new Intent(settings, NorvonorService.class));
                                stopService(new Intent(settings, NorvonorDbService.class));
                                stopService(new Intent(settings, NorvonorFbService.class));

                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                pg.dismiss();
                                // CLEAR_TOP drops any activities above an existing MainActivity in
                                // the task, so pressing back does not return to settings after
                                // logout.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }
                ).executeAsync();
            }
        });

        TextView tx2 = (TextView)findViewById(R.id.shareNorvonor);
        tx2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text;
                // the message comes from resources.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_norvonor));
                startActivity(sendIntent);
            }
        });


        tx2 = (TextView)findViewById(R.id.inviteFriends);
        tx2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh 10-character code is made on every tap. It goes into the invite and is
                // stored through StorePromoEvent only when the invite succeeds.
                final String promoCode = NorvonorUtils.randomString(10);
                String appUrlWeb = getResources().getString(R.string.BASE_URL).toUpperCase();
                // For example, a BASE_URL of "x.net" yields
                // "X.NET/applink?app=norvonor&referral=<code>".
                String appLinkUrl = appUrlWeb+"/applink?app=norvonor&referral="+promoCode;
                String previewImageUrl = "https://images.example/assets/img/brandtxt.png";

                // When the device cannot show the invite dialog, the tap does nothing.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl)
                            .setPromotionDetails("Find Service Industry Jobs", promoCode)
                            .build();

                    AppInviteDialog appInviteDialog = new AppInviteDialog(settings);
                    sCallbackManager = CallbackManager.Factory.create();
                    appInviteDialog.registerCallback(sCallbackManager,
                            new FacebookCallback<AppInviteDialog.Result>() {
                                @Override
                                public void onSuccess(AppInviteDialog.Result result) {
                                    MsgUtils.d("invited with code:"+promoCode);
                                    // Only a successful invite stores the promo code; cancel and
                                    // error just log.
                                    EventBus.getDefault().post(new StorePromoEvent(promoCode));
                                }
                                @Override
                                public void onCancel() {
                                    MsgUtils.d("cancel invite");
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    MsgUtils.e(e.toString());
                                }

                            });

                    appInviteDialog.show(content);
                }
            }
        });


        // A PROMO_START of -1 means there is no promotion, and the invite group is hidden.
        if(-1 != NorvonorUtils.getI(PROMO_START)) {
            // The stored seconds are multiplied by 1000L, so the int widens to long before
            // scaling: a stored 1,000,000 becomes 1,000,000,000 ms without int overflow.
            Date promoStart = new Date(NorvonorUtils.getI(PROMO_START)*1000L);
            Date promoEnd   = new Date(NorvonorUtils.getI(PROMO_END)*1000L);
            Date today      = new Date();
            LinearLayout ll = (LinearLayout)findViewById(R.id.inviteGroup);

            // Both bounds are exclusive: the group shows only strictly between start and end and
            // is hidden at exactly either instant.
            if (today.after(promoStart) && today.before(promoEnd)) {
                ll.setVisibility(View.VISIBLE);
                TextView endView = (TextView)findViewById(R.id.promoEnd);
                endView.setText(DateFormat.format("dd-MMM-yyyy", promoEnd));
                TextView myPointsView = (TextView)findViewById(R.id.myPoints);
                myPointsView.setText(String.valueOf(NorvonorUtils.getI(PROMO_COUNT)));
            } else {
                // hide this option
                ll.setVisibility(View.GONE);
            }
        } else {
            // hide this option
            LinearLayout ll = (LinearLayout)findViewById(R.id.inviteGroup);
            ll.setVisibility(View.GONE);
        }

        FacebookSdk.sdkInitialize(this);
        LikeView likeView = (LikeView) findViewById(R.id.likeView);
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
        // Points the like button at a fixed Facebook page id.
        likeView.setObjectIdAndType("jobberyapp", LikeView.ObjectType.PAGE);

    }

    private Context getActivity() {
        return this.getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // only set once the invite dialog has been opened
        if (sCallbackManager != null) {
            sCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Attaches the listeners only after getUserAttrs has filled the widgets, so the first
     * setChecked and check calls there do not write back into userAttrs. It runs again on each
     * later UserAttrs and replaces the earlier listeners.
     */
    private void setMethods() {
        SwitchCompat ss = (SwitchCompat) findViewById(R.id.newJobsPref);
        ss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userAttrs.jobsNotif = b;
            }
        });

        ss = (SwitchCompat) findViewById(R.id.newMsgsPref);
        ss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userAttrs.msgsNotif = b;
            }
        });

        ss = (SwitchCompat) findViewById(R.id.showArchivedChats);
        ss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // kept aside and applied to userAttrs on leaving
                archivedChats = b;
            }
        });

        RadioGroup radios = (RadioGroup) findViewById(R.id.radiusUnits);
        radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than inMiles stores km, including the -1 of a cleared
                // group.
                if (radioGroup.getCheckedRadioButtonId() == R.id.inMiles) {
                    userAttrs.radiusu = "mi";
                } else {
                    userAttrs.radiusu = "km";
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before the post lets this screen receive the UserAttrs reply even if that
        // reply is delivered synchronously during the post.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new UserAttrsEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the screen is stopped, a UserAttrs reply is missed; the next onStart asks again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the UserAttrs reply, keeps it and a separate copy of archivedChats, replaces the
     * stored DbUserAttrs, and shows its values in the widgets.
     */
    @Subscribe
    public void getUserAttrs(UserAttrs ua) {
        this.userAttrs = ua;
        this.archivedChats = ua.archivedChats;

        DbUserAttrs dbua = new DbUserAttrs(ua);
        // Deleting all rows before the save leaves the table holding only the new record.
        DbUserAttrs.deleteAll(DbUserAttrs.class);
        dbua.save();

        SwitchCompat ss = (SwitchCompat) findViewById(R.id.newJobsPref);
        ss.setChecked(ua.jobsNotif);
        ss = (SwitchCompat) findViewById(R.id.newMsgsPref);
        ss.setChecked(ua.msgsNotif);
        ss = (SwitchCompat) findViewById(R.id.showArchivedChats);
        ss.setChecked(ua.archivedChats);
        RadioGroup rg = (RadioGroup) findViewById(R.id.radiusUnits);
        // A radiusu other than "mi" selects km, the same mapping the radio listener uses.
        if (ua.radiusu.equals("mi")) {
            rg.check(R.id.inMiles);
        } else {
            rg.check(R.id.inKm);
        }

        // The label joins versionName and versionCode with a dot, giving 2.8.34.
        int versionCode = 34;
        String versionName = "2.8";
        TextView tvname = (TextView)findViewById(R.id.norvonorVersion);
        tvname.setText(versionName+"."+versionCode);

        setMethods();
    }

    /**
     * Navigating up applies the pending archived-chats choice, stores and broadcasts the
     * attributes, and finishes. Returning null leaves the support library no parent intent, so
     * finish() alone closes the screen. Expects getUserAttrs to have run already.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        // check if the app settings for chats has changed
        if (this.archivedChats != userAttrs.archivedChats) {
            userAttrs.archivedChats = this.archivedChats;
            // Records in a boolean preference that the archived-chats setting changed.
            NorvonorUtils.putB(getResources().getString(R.string.archivedChatsPrefUpdate),true);
        }
        DbUserAttrs dbua = new DbUserAttrs(userAttrs);
        DbUserAttrs.deleteAll(DbUserAttrs.class);
        dbua.save();
        // Posted after the local save, so the stored row already holds the new values when
        // subscribers run.
        EventBus.getDefault().post(new UserAttrsUpdateEvent(userAttrs));
        finish();
        return null;
    }

}
