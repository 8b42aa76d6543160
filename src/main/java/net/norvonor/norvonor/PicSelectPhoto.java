/*
 * Shows the photos of one album as a grid of square thumbnails and records the id of the tapped
 * one. onResume registers with EventBus and posts a PhotosInAlbumEvent for the intent's albumid.
 * The PhotosInAlbum[] reply arrives in getPhotos, which builds a PhotoArrayAdapter over the ids
 * and installs a click handler. The click stores the id in shared preferences under a key chosen
 * by resultFor, then finishes with RESULT_OK.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import net.norvonor.jlib.Constants;
import net.norvonor.jlib.MsgUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PicSelectPhoto extends AppCompatActivity {

  /**
   * Request code the caller passed in the resultFor extra, read once in onCreate; 0 when the extra
   * is absent.
   */
  private int resultFor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_photo);

    resultFor = getIntent().getIntExtra("resultFor", 0);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering before the post lets a reply delivered while this activity is resumed reach
    // getPhotos; after onPause unregisters, replies no longer reach it.
    EventBus.getDefault().register(this);
    EventBus.getDefault().post(new PhotosInAlbumEvent(getIntent().getStringExtra("albumid")));
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void getPhotos(PhotosInAlbum[] pa) {
    // Only the id of each photo is kept, in array order; the adapter and the stored choice work on
    // these ids alone.
    String[] ids = new String[pa.length];
    for (int i = 0; i < pa.length; i++) {
      ids[i] = pa[i].id;
    }

    final ArrayAdapter adapter = new PhotoArrayAdapter(this, R.layout.content_select_photo, ids);
    GridView gridView = (GridView) findViewById(R.id.selectPhoto);
    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position,
                              long id) {
        String itemid = (String) adapter.getItem(position);
        // These are the request codes ProfileEdit uses for pic2, pic3 and the main picture.
        // The caller reads the choice back from shared preferences, not from the result intent.
        if (resultFor == Constants.SEL_PIC2_RESULT) {
          NorvonorUtils.putSP("pic2", itemid);
        } else if (resultFor == Constants.SEL_PIC3_RESULT) {
          NorvonorUtils.putSP("pic3", itemid);
        } else if (resultFor == Constants.SEL_PIC_RESULT) {
          NorvonorUtils.putSP("picture", itemid);
        } else {
          MsgUtils.w(String.format("invalid resultFor:%d", resultFor));
        }
        // An unknown resultFor only logs a warning and still ends with RESULT_OK, returning this
        // activity's own intent as the data.
        PicSelectPhoto.this.setResult(PicSelectPhoto.RESULT_OK, getIntent());
        PicSelectPhoto.this.finish();
      }
    });
  }

  /**
   * Adapter over photo id strings that draws each one as a Graph API album thumbnail and reports
   * stable ids from a fixed id-to-index map.
   */
  private class PhotoArrayAdapter extends ArrayAdapter {
    String itemString;
    /**
     * Filled once in the constructor with each id's index; a duplicate keeps its last index, so
     * for ids [a, b, a] getItemId(0) returns 2.
     */
    HashMap<String, Integer> mIdMap = new HashMap<>();

    LayoutInflater mInflator;
    Context context;

    public PhotoArrayAdapter(Activity activity, int resource, String[] objects) {
      super(activity, resource, objects);
      mInflator = activity.getLayoutInflater();
      for (int i = 0; i < objects.length; ++i) {
        mIdMap.put(objects[i], i);
      }

      this.context = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;

      if (null == convertView) {
        // A cell is inflated only when no recycled view is offered; its ImageView is cached in a
        // ViewHolder tag, so recycled cells skip findViewById.
        convertView = mInflator.inflate(R.layout.grid_image_item, null);
        viewHolder = new ViewHolder();
        viewHolder.photo = (ImageView) convertView.findViewById(R.id.selectPhotoItem);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      // set width and height
      LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(getWidth(), getHeight());
      // Both sides use a third of the display width, so a 1080-pixel-wide screen gives 360 by 360
      // cells.
      viewHolder.photo.setLayoutParams(parms);

      String id = (String) getItem(position);
      // The URL embeds the current Facebook access token and an id from the PhotosInAlbum reply.
      String url = String.format("https://graph.facebook.com/v2.8/" +
          "%s/picture?type=album&access_token=%s", id, AccessToken.getCurrentAccessToken().getToken());
      MsgUtils.d("photo:" + id);

      Picasso.with(context).load(url).into(viewHolder.photo);
      return convertView;
    }

    @Override
    public long getItemId(int position) {
      String item = (String) getItem(position);
      return mIdMap.get(item);
    }

    /**
     * Ids stay stable because the map is built only once, from the array given to the constructor.
     */
    @Override
    public boolean hasStableIds() {
      return true;
    }

    private int getWidth() {
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      return size.x / 3;
    }

    private int getHeight() {
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      return size.x / 3;
    }

    class ViewHolder {
      ImageView photo;
    }
  }
}
