/*
 * Shows one picture page. newInstance stores the url in the arguments, and onCreateView loads it
 * into the photo view asynchronously.
 */
package net.norvonor.norvonor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The first page of NorvonorDet: the job's picture, loaded from its url.
 */
public class PhotoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_page, container, false);
        ImageView iv = (ImageView) v.findViewById(R.id.photo);
        // NorvonorUtils.picasso builds the shared Picasso instance from the application context on
        // first use, so every page reuses one image cache.
        NorvonorUtils.picasso(getContext()).load(getArguments().getString("url")).into(iv);
        return v;
    }

    public static PhotoFragment newInstance(String url) {
        PhotoFragment f = new PhotoFragment();

        Bundle b = new Bundle();
        b.putString("url", url);
        f.setArguments(b);
        return f;
    }
}
