/*
 * Displays the signed-in Facebook user's name with education, work, about text and photo taken
 * from a UserAttrs object. Each onResume registers with EventBus, titles the toolbar with the
 * Facebook profile name and posts a UserAttrsEvent. The UserAttrs reply arrives in getUserAttrs,
 * which keeps it and fills the views. The edit menu item hands that kept object and the first name
 * to ProfileEdit.
 */
package net.norvonor.norvonor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.Profile;

import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileActivity extends AppCompatActivity {
  /**
   * Holds the last UserAttrs delivered to getUserAttrs and is null until the first one arrives;
   * editProfile forwards it to ProfileEdit.
   */
  private UserAttrs userAttrs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MsgUtils.d("ProfileActivity create");
    super.onCreate(savedInstanceState);
    FacebookSdk.sdkInitialize(getApplicationContext());
    setContentView(R.layout.activity_profile);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),
        R.drawable.ic_arrow_back_alpha_24dp));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setTitleTextColor(0xFF757575);
  }

  @Override
  public void onResume() {
    MsgUtils.d("ProfileActivity resume");
    super.onResume();
    // Registering before setValues posts lets the UserAttrs reply reach getUserAttrs while this
    // activity is resumed.
    EventBus.getDefault().register(this);
    Profile fbProfile = Profile.getCurrentProfile();
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(fbProfile.getName());
    toolbar.setTitleTextColor(0xFF757575);

    setValues();
  }

  @Override
  protected void onPause() {
    MsgUtils.d("ProfileActivity pause");
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  /**
   * This override and the ones after it, through onSaveInstanceState, add nothing but logging to
   * the superclass behaviour.
   */
  @Override
  protected void onStop() {
    MsgUtils.d("ProfileActivity stop");
    super.onStop();
  }

  @Override
  protected void onStart() {
    MsgUtils.d("ProfileActivity start");
    super.onStart();
  }

  @Override
  protected void onRestart() {
    MsgUtils.d("ProfileActivity restart");
    super.onRestart();
  }

  @Override
  protected void onDestroy() {
    MsgUtils.d("ProfileActivity destroy");
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_profile, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    // Only the editProfile item is handled here; every other item, including the toolbar's up
    // arrow, goes to the superclass.
    switch (item.getItemId()) {
      case R.id.editProfile:
        editProfile();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  private void editProfile() {
    Intent i = new Intent(getApplicationContext(), ProfileEdit.class);
    // ProfileEdit reads these extras back under the same keys: "name" for its heading and "object"
    // as the UserAttrs it edits.
    i.putExtra("name", Profile.getCurrentProfile().getFirstName());
    i.putExtra("object", userAttrs);
    startActivity(i);
  }

  private void setValues() {
    EventBus.getDefault().post(new UserAttrsEvent());
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void getUserAttrs(UserAttrs u) {
    this.userAttrs = u;
    TextView tEdu = (TextView) findViewById(R.id.userEdu);
    tEdu.setText(u.edu);

    TextView tWork = (TextView) findViewById(R.id.userWork);
    tWork.setText(u.work);

    TextView tAbout = (TextView) findViewById(R.id.userAbout);
    tAbout.setText(u.about);

    TextView tName = (TextView) findViewById(R.id.userName);
    tName.setText(Profile.getCurrentProfile().getName());

    ImageView pic = (ImageView) findViewById(R.id.userPic);
    // The stored photo value goes through makeUrl before Picasso loads it into the profile picture
    // view.
    NorvonorUtils.picasso(this).load(NorvonorUtils.makeUrl((u.photo)))
        .into(pic);

  }
}
