/*
 * Edits a UserAttrs object received in the "object" extra and sends the result back over EventBus.
 * onCreate calls setListeners before setData, so the about field's length cap and counter are in
 * place when the stored text loads. Tapping a picture starts PicSelectAlbum with a request code.
 * onActivityResult then reads the chosen photo id from shared preferences, shows it and remembers
 * it. Leaving through the toolbar's up arrow copies the form into userAttrs, posts a
 * UserAttrsUpdateEvent and finishes.
 */
package net.norvonor.norvonor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;

import net.norvonor.jlib.Constants;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileEdit extends AppCompatActivity {
  /**
   * These stay null unless a picture is picked on this screen. On leaving, a picked one replaces
   * the stored picture in userAttrs.
   */
  private String picId;
  private String pic2Id;
  private String pic3Id;

  private UserAttrs userAttrs;
  /**
   * Limit on the about text; a LengthFilter in setListeners enforces it, and countWatch shows it
   * as a countdown.
   */
  private int ABOUT_LENGTH = 1000;

  private TextView abtCt;

  final TextWatcher countWatch = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Shows the characters left: with 250 typed, the counter reads 750. abtCt is assigned in
      // setListeners before this watcher is attached.
      abtCt.setText(String.valueOf(ABOUT_LENGTH - s.length()));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile_edit);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),
        R.drawable.ic_arrow_back_alpha_24dp));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle(getResources().getString(R.string.edit_profile));
    toolbar.setTitleTextColor(0xFF757575);
    // setListeners must run first so that setData's setText passes through the length filter and
    // fires countWatch, and the counter starts from the loaded text.
    setListeners();
    setData();
  }

  @Override
  protected void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void onDummyEvent(Boolean b) {
    MsgUtils.d("well looks all ok");
  }

  /**
   * The support library asks for this when the up arrow is used. Here it reads the form back into
   * userAttrs, posts it and finishes, and returning null means no parent activity is started from
   * here.
   */
  @Override
  public Intent getSupportParentActivityIntent() {
    String about = ((TextView) findViewById(R.id.aboutMe)).getText().toString();
    String edu = ((TextView) findViewById(R.id.userEdu)).getText().toString();
    String work = ((TextView) findViewById(R.id.userWork)).getText().toString();

    boolean male = true;
    int chosen_id =
        ((RadioGroup) findViewById(R.id.gendergroup)).getCheckedRadioButtonId();
    // Any checked id other than genderMale counts as female, including -1 when no button is
    // checked.
    if (R.id.genderMale == chosen_id) {
      male = true;
    } else {
      male = false;
    }

    userAttrs.about = about;
    userAttrs.edu = edu;
    userAttrs.male = male;
    if (picId != null) userAttrs.photo = picId;
    if (pic2Id != null) userAttrs.pic2 = pic2Id;
    if (pic3Id != null) userAttrs.pic3 = pic3Id;
    userAttrs.work = work;

    // The edited object leaves this screen only through this event, because ProfileActivity
    // started it without asking for a result.
    EventBus.getDefault().post(new UserAttrsUpdateEvent(userAttrs));
    finish();

    return null;
  }

  private void setData() {
    Intent intent = getIntent();
    // Comes from the "object" extra that ProfileActivity fills. The about text falls back to empty
    // when null, while edu and work are set as they are.
    this.userAttrs = (UserAttrs) intent.getSerializableExtra("object");

    TextView hdr = (TextView) findViewById(R.id.aboutMeHdr);
    hdr.setText("About " + intent.getStringExtra("name"));

    TextView aboutMe = (TextView) findViewById(R.id.aboutMe);
    aboutMe.setText(userAttrs.about != null ? userAttrs.about : "");

    TextView edu = (TextView) findViewById(R.id.userEdu);
    edu.setText(userAttrs.edu);

    TextView work = (TextView) findViewById(R.id.userWork);
    work.setText(userAttrs.work);

    boolean male = userAttrs.male;

    if (male) {
      ((RadioGroup) findViewById(R.id.gendergroup)).check(R.id.genderMale);
    } else {
      ((RadioGroup) findViewById(R.id.gendergroup)).check(R.id.genderFemale);
    }

    String mainPic = userAttrs.photo;
    // Case-insensitive prefix test. Only a picture on the app's own base URL gets the auth token.
    String baseUrl = getResources().getString(R.string.BASE_URL).toUpperCase();
    if (mainPic != null && mainPic.toUpperCase().startsWith(baseUrl)) {
      // For example, a photo value of BASE_URL + "/p/1.jpg" becomes that URL followed by
      // "?auth_token=" and the current token; other URLs, such as Graph API ones, pass unchanged.
      mainPic = String.format("%s?auth_token=%s",
          mainPic, NorvonorUtils.getAuthToken());
    }

    String pic2 = userAttrs.pic2;
    if (pic2 != null && pic2.toUpperCase().startsWith(baseUrl)) {
      pic2 = String.format("%s?auth_token=%s",
          pic2, NorvonorUtils.getAuthToken());
    }

    String pic3 = userAttrs.pic3;
    if (pic3 != null && pic3.toUpperCase().startsWith(baseUrl)) {
      pic3 = String.format("%s?auth_token=%s",
          pic3, NorvonorUtils.getAuthToken());
    }

    // setPic skips null pictures, so those views keep their layout default.
    setPic(R.id.mainPic, mainPic);
    setPic(R.id.pic2, pic2);
    setPic(R.id.pic3, pic3);
  }

  private void setListeners() {
    TextView abV = (TextView) findViewById(R.id.aboutMe);
    abtCt = (TextView) findViewById(R.id.remCount);

    // The LengthFilter caps both typing and setText at ABOUT_LENGTH characters.
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(ABOUT_LENGTH);
    abV.setFilters(filterArray);
    abV.addTextChangedListener(countWatch);

    TextView edu = (TextView) findViewById(R.id.userEdu);
    edu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEdit.this);
        builder.setMessage(R.string.no_more_edu);
        // Back and outside touches do not dismiss the dialog; only the Ok button, which cancels
        // it, closes it. The work dialog below behaves the same way.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

        AlertDialog alert = builder.create();
        alert.show();
      }
    });

    TextView work = (TextView) findViewById(R.id.userWork);
    work.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEdit.this);
        builder.setMessage(R.string.no_more_work);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

        AlertDialog alert = builder.create();
        alert.show();
      }
    });

    ImageView pic = (ImageView) findViewById(R.id.mainPic);
    pic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), PicSelectAlbum.class);
        // The same number serves as request code and resultFor. PicSelectPhoto maps
        // SEL_PIC_RESULT to "picture", SEL_PIC2_RESULT to "pic2" and SEL_PIC3_RESULT to "pic3".
        i.putExtra("resultFor", Constants.SEL_PIC_RESULT);
        startActivityForResult(i, Constants.SEL_PIC_RESULT);
      }
    });

    ImageView pic2 = (ImageView) findViewById(R.id.pic2);
    pic2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), PicSelectAlbum.class);
        i.putExtra("resultFor", Constants.SEL_PIC2_RESULT);
        startActivityForResult(i, Constants.SEL_PIC2_RESULT);
      }
    });

    ImageView pic3 = (ImageView) findViewById(R.id.pic3);
    pic3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), PicSelectAlbum.class);
        i.putExtra("resultFor", Constants.SEL_PIC3_RESULT);
        startActivityForResult(i, Constants.SEL_PIC3_RESULT);
      }
    });
  }

  private void setPic(int id, String pic) {
    // log the url without its query, which carries the tokens
    MsgUtils.d("pic:" + (pic != null ? pic.split("\\?")[0] : null));
    if (pic != null) {
      NorvonorUtils.picasso(this)
          .load(NorvonorUtils.makeUrl(pic))
          .into((ImageView) findViewById(id));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Each case acts only on RESULT_OK, so a cancelled pick keeps any earlier picId, pic2Id or
    // pic3Id.
    switch (requestCode) {
      case Constants.SEL_EDU_RESULT:
        if (resultCode == RESULT_OK) {
          // Education and work results come back in the "result" extra and replace the field text
          // directly.
          String res = data.getStringExtra("result");
          TextView edu = (TextView) findViewById(R.id.userEdu);
          edu.setText(res);
        }
        break;
      case Constants.SEL_WORK_RESULT:
        if (resultCode == RESULT_OK) {
          String res = data.getStringExtra("result");
          TextView work = (TextView) findViewById(R.id.userWork);
          work.setText(res);
        }
        break;
      case Constants.SEL_PIC2_RESULT:
        if (resultCode == RESULT_OK) {
          // Reads the id PicSelectPhoto stored under "pic2" and rebuilds the same Graph API
          // thumbnail URL its grid used to show it. pic2Id is what getSupportParentActivityIntent
          // later saves, and the pic3 and main picture cases follow the same pattern.
          pic2Id = NorvonorUtils.getSP("pic2");
          if (pic2Id != null) {
            String url = String.format("https://graph.facebook.com/v2.8/" +
                "%s/picture?type=album&access_token=%s",
                pic2Id, AccessToken.getCurrentAccessToken().getToken());

            setPic(R.id.pic2, url);
          }
        }
        break;
      case Constants.SEL_PIC3_RESULT:
        if (resultCode == RESULT_OK) {
          pic3Id = NorvonorUtils.getSP("pic3");
          if (pic3Id != null) {
            String url = String.format("https://graph.facebook.com/v2.8/" +
                "%s/picture?type=album&access_token=%s",
                pic3Id, AccessToken.getCurrentAccessToken().getToken());

            setPic(R.id.pic3, url);
          }
        }
        break;
      case Constants.SEL_PIC_RESULT:
        if (resultCode == RESULT_OK) {
          picId = NorvonorUtils.getSP("picture");
          if (picId != null) {
            String url = String.format("https://graph.facebook.com/v2.8/" +
                "%s/picture?type=album&access_token=%s",
                picId, AccessToken.getCurrentAccessToken().getToken());

            setPic(R.id.mainPic, url);
          }
        }
        break;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Copies the holder's width into its height so the picture area is square, replacing its
    // layout params on every window focus change.
    PercentRelativeLayout holder = (PercentRelativeLayout) findViewById(R.id.picholder);
    int w = holder.getLayoutParams().width;
    holder.setLayoutParams(new PercentRelativeLayout.LayoutParams(w, w));
  }
}
