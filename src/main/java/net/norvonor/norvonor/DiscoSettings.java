/*
 * Screen for editing discovery preferences: a search radius set with a seek bar and a job category
 * chosen in JobCatActivity. Each onResume wires the listeners first and then loads values from the
 * first stored DbUserAttrs row, while unsaved choices live in the sradius and jobcat fields.
 * Before the category picker opens, the radius is stashed in preferences so the resume that
 * follows does not reset it. Pressing Up writes changed values back, raises an update flag per
 * changed setting, saves the row, posts a UserAttrsUpdateEvent and finishes.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.norvonor.jlib.Constants;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;

public class DiscoSettings extends AppCompatActivity {
    /**
     * Preference key for the radius stashed while the category picker is open.
     */
    private static final String SRADIUS = "sradius";
    /**
     * Assigned in setVals; the seek bar listener reads its radiusu unit, so the listener relies on
     * setVals having run before any progress change.
     */
    private DbUserAttrs userAttrs;
    /**
     * Unsaved category choice; null means nothing picked yet and the stored value is used.
     */
    private String jobcat;
    /**
     * Unsaved radius, copied into userAttrs only when Up is pressed.
     */
    private int sradius;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disco_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.ic_arrow_back_alpha_24dp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getResources().getString(R.string.title_activity_disco_settings));
        toolbar.setTitleTextColor(0xff757575);
    }

    private void setMethods(){
        MsgUtils.d("setmethod");
        final SeekBar discosb = (SeekBar)findViewById(R.id.discoSeek);
        final TextView sm = (TextView) findViewById(R.id.discoDist);
        // This first label has no unit; setVals overwrites it with the unit once userAttrs is
        // loaded.
        sm.setText(Integer.toString(discosb.getProgress()));
        discosb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView sm = (TextView) findViewById(R.id.discoDist);
                sm.setText(Integer.toString(progress)+" "+userAttrs.radiusu);
                sradius=progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView sm1 = (TextView) findViewById(R.id.jobCatSelect);

        sm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent x = new Intent(getApplicationContext(),JobCatActivity.class);
                // Hands the picker the current choice: the unsaved category, else the stored one,
                // else an empty string.
                x.putExtra("cat",jobcat!=null?jobcat:userAttrs.jobcat!=null?userAttrs.jobcat:"");
                // The request code is matched in onActivityResult.
                startActivityForResult(x,Constants.SEL_JOB_CAT);
                // Without this stash, setVals on return would reset sradius to the stored radius
                // and lose the unsaved slider position.
                NorvonorUtils.putI(SRADIUS,sradius);
            }
        });
    }


    /**
     * Runs on every resume; get(0) throws if no DbUserAttrs row exists.
     */
    public void setVals(){
        userAttrs = DbUserAttrs.listAll(DbUserAttrs.class).get(0);
        // onActivityResult runs before onResume, so a category just picked is kept rather than
        // replaced by the stored one.
        if(jobcat==null)
            jobcat=userAttrs.jobcat;
        TextView t1=(TextView) findViewById(R.id.catText);
        t1.setText(jobcat);
        // The default lives in memory only until the Up arrow saves.
        if(userAttrs.sradius==0)
            userAttrs.sradius=Constants.DEFAULT_RADIUS;
        SeekBar sb=(SeekBar)findViewById(R.id.discoSeek);
        // -1 is treated as no stashed value; for example, stored 25 with nothing stashed gives 25,
        // and a stash of 40 gives 40.
        sradius=NorvonorUtils.getI(SRADIUS);
        if(sradius==-1)
            sradius=userAttrs.sradius;
        else
            NorvonorUtils.rmSP(SRADIUS);
        // A changed progress fires onProgressChanged, which also assigns sradius and relabels with
        // the unit.
        sb.setProgress(sradius);
        // An unchanged progress fires no callback, so the label gets its unit here too.
        ((TextView) findViewById(R.id.discoDist)).setText(Integer.toString(sb.getProgress())+" "+userAttrs.radiusu);
        String latitude=NorvonorUtils.getSP("latitude");
        String longitude=NorvonorUtils.getSP("longitude");
        // Raw "latitude,longitude" text, shown if geocoding fails.
        String location = latitude+","+longitude;
        Geocoder geocoder;
        try {
            geocoder = new Geocoder(this, Locale.getDefault());
            // Double.valueOf throws on missing or non-numeric preference text, which lands in the
            // catch and keeps the coordinate text.
            List<Address> addresses = geocoder.getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 1); //1 num of possible location returned

            String address = addresses.get(0).getAddressLine(0); //0 to obtain first possible address
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String knownName = addresses.get(0).getFeatureName(); //only if available else return NULL
            // Only city and state reach the label, joined by a comma.
            location= city+","+state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tloc=(TextView)findViewById(R.id.discoLoc);
        tloc.setText(location);
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MsgUtils.d("here:"+Integer.toString(resultCode)+":"+ Integer.toString(Activity.RESULT_OK));
        switch (requestCode) {
            case Constants.SEL_JOB_CAT:
                // A cancelled pick leaves the unsaved category and its label unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    String result=data.getStringExtra("result");
                    TextView t1=(TextView) findViewById(R.id.catText);
                    t1.setText(result);
                    jobcat=result;
                    MsgUtils.d("jobcat:"+jobcat);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MsgUtils.d("disco resume");
        // Listeners are attached before values load so the setProgress call in setVals updates the
        // label through the callback.
        setMethods();
        setVals();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MsgUtils.d("disco strt");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MsgUtils.d("disco pause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MsgUtils.d("disco stop");
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        if(userAttrs.sradius!=sradius) {
            userAttrs.sradius = sradius;
            NorvonorUtils.putB(getResources().getString(R.string.sradiusPrefUpdate),true);
        }
        // Null-safe and case-insensitive: a change from "Retail" to "retail" counts as unchanged
        // and raises no flag.
        if(userAttrs.jobcat==null ? jobcat!=null : !userAttrs.jobcat.equalsIgnoreCase(jobcat)){
            userAttrs.jobcat=jobcat;
            NorvonorUtils.putB(getResources().getString(R.string.jobcatPrefUpdate),true);
        }

        // The row is saved and the event posted even when nothing changed.
        userAttrs.save();
        EventBus.getDefault().post(new UserAttrsUpdateEvent(new UserAttrs(userAttrs)));
        finish();
        // Returning null starts no parent activity; finish() alone returns to the previous screen.
        return null;
    }
}
