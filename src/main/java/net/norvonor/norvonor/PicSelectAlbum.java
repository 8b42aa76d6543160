/*
 * Lists the user's Facebook albums and passes the chosen one on to PicSelectPhoto. While resumed,
 * the activity is subscribed to the default EventBus and posts an FbAlbumsEvent. The FbAlbum[]
 * reply fills the list through AlbumSelectArrayAdapter, which shows each album's name, item count
 * and cover. A click starts PicSelectPhoto with the album id and the caller's "resultFor" value
 * and forwards the caller's pending result, so PicSelectPhoto answers the original caller; this
 * activity then finishes.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PicSelectAlbum extends AppCompatActivity {
    /**
     * Read from the starting intent (0 when absent) and passed on to PicSelectPhoto unchanged.
     */
    private int resultFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_select);
        resultFor = getIntent().getIntExtra("resultFor", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request goes out on every resume, so returning to this screen reloads the album
        // list. Registering first lets the reply be received.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new FbAlbumsEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering while paused keeps album replies from reaching a screen that is not
        // showing.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void getAlbums(FbAlbum[] albums) {
        final ArrayList<Object> list = new ArrayList<>();

        // Copied into an Object list because the adapter is typed ArrayAdapter<Object>; an empty
        // array gives an empty list.
        for (FbAlbum al:albums) {
            list.add(al);
        }
        final ArrayAdapter adapter = new AlbumSelectArrayAdapter(this, R.layout.list_album_item, list);
        ListView listView = (ListView) findViewById(R.id.selectPic);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FbAlbum album = (FbAlbum) adapter.getItem(position);
                Intent data = new Intent(getApplicationContext(), PicSelectPhoto.class);
                data.putExtra("albumid", album.id);
                data.putExtra("resultFor", resultFor);
                data.putExtra("pic", "empty");
                // Sets a result with "pic" as "empty", then hands the caller's request on to
                // PicSelectPhoto, whose result reaches the caller, and finishes.
                setResult(Activity.RESULT_OK, data );
                // Forwarding depends on this activity having been started for a result and on the
                // next one being started with plain startActivity.
                data.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(data);
                finish();
            }
        });

    }

    private class AlbumSelectArrayAdapter extends ArrayAdapter<Object> {
        /**
         * Maps each album to its position in the original list, which getItemId returns as its
         * stable id.
         */
        HashMap<FbAlbum,Integer> mIdMap = new HashMap<>();
        LayoutInflater mInflator;
        Context context;

        public AlbumSelectArrayAdapter(Activity context, int rowid, List<Object> objects) {
            super(context, rowid, objects);
            this.mInflator = context.getLayoutInflater();
            for (int i = 0; i < objects.size(); ++i) {
                // Every object is cast to FbAlbum, so the list may hold only albums.
                mIdMap.put((FbAlbum)objects.get(i), i);
            }
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            // The id is the album's original index; for example, the third album gets id 2.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids hold because mIdMap is filled once, at construction.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Child views are looked up only for a newly inflated row; a recycled row reuses the
            // holder stored in its tag.
            if(convertView == null) {
                convertView = mInflator.inflate(R.layout.list_album_item, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.albumName);
                holder.cover = (ImageView)convertView.findViewById(R.id.albumCover);
                holder.count = (TextView)convertView.findViewById(R.id.albumItemCount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FbAlbum album = (FbAlbum) getItem(position);
            holder.name.setText(album.name);

            holder.count.setText(Integer.toString(album.count));

            // An album with no cover photo starts no image load and shows none.
            if (album.cover_photo != null) {
                // Builds a Graph API picture URL from the cover photo id and the current access
                // token, then Picasso loads the image into the row's cover view.
                String s = String.format("https://graph.facebook.com/v2.8/%s/picture?type=album&access_token=%s", album.cover_photo.get("id"), AccessToken.getCurrentAccessToken().getToken() );
                Picasso.with(context).load(s).into(holder.cover);
            } else {
                // Cancelling stops a load started for this recycled row's earlier album from
                // filling it later.
                Picasso.with(context).cancelRequest(holder.cover);
                holder.cover.setImageDrawable(null);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView cover;
            TextView name;
            TextView count;
        }
    }
}
