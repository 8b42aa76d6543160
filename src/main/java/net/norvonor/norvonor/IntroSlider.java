/*
 * Builds one intro page fragment. newInstance packs its text and image resource id into the
 * arguments Bundle, and onCreateView reads them back into the inflated intro_slider layout.
 */
package net.norvonor.norvonor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One intro page of MainActivity: a picture and its text.
 */
public class IntroSlider extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_slider, container, false);
        ImageView iv = (ImageView) v.findViewById(R.id.introImage);
        // Reading from the arguments rather than from fields lets the page rebuild itself when the
        // system recreates the fragment, because its arguments are restored.
        iv.setImageResource(getArguments().getInt("image"));
        TextView tv = (TextView) v.findViewById(R.id.introText);
        tv.setText(getArguments().getString("text"));
        return v;
    }

    /**
     * The keys "text" and "image" must match the ones onCreateView reads.
     */
    public static IntroSlider newInstance(String text, int imageRes) {
        IntroSlider f = new IntroSlider();

        Bundle b = new Bundle();
        b.putString("text", text);
        b.putInt("image", imageRes);
        f.setArguments(b);
        return f;
    }
}
