/*
 * Shows a business's Facebook page and website as tappable links, for the bizid passed in its
 * arguments. onCreateView first looks that id up in the local DbBizInfo table and fills the view
 * at once on a match. Otherwise it registers on the EventBus and posts a BizEvent. The matching
 * BizResponse is saved locally and then rendered, so the next view for that id is filled from the
 * table. Create instances through newInstance, because both the lookup and the reply filter read
 * the bizid argument.
 */
package net.norvonor.norvonor;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BizLinksFragment extends Fragment {
    private DbBizInfo bizInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.links_page, container, false);
        String bizid = getArguments().getString("bizid");
        List<DbBizInfo> allbiz = null;
        // check local first
        try {
            // A SQLite error is swallowed and leaves allbiz null, which takes the same path as
            // finding no match.
            allbiz = DbBizInfo.find(DbBizInfo.class, "bizid = ?", bizid);
        } catch (SQLiteException ex) {
        }
        if (null == allbiz || allbiz.isEmpty()) {
            // request biz details
            EventBus.getDefault().register(this);
            EventBus.getDefault().post(new BizEvent(bizid));
        } else {
            // If several rows share the id, only the first is used.
            bizInfo = allbiz.get(0);
            set(v, bizInfo);
        }
        return v;
    }

    public static BizLinksFragment newInstance(String bizid) {
        BizLinksFragment f = new BizLinksFragment();
        Bundle b = new Bundle();
        b.putString("bizid", bizid);
        f.setArguments(b);
        return f;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply still awaited is dropped with the view; a new view asks again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBizIdEvent(BizResponse resp) {
        // Another business's reply is left for the fragment that asked for it.
        if (!getArguments().getString("bizid").equals(resp.biz.bizid)) return;
        EventBus.getDefault().unregister(this);
        bizInfo = resp.biz;
        // Saving before rendering lets later views for this id skip the BizEvent request.
        bizInfo.save();
        set(getView(), bizInfo);
    }


    private void set(View v,
                     DbBizInfo bizInfo) {
        TextView tx = (TextView) v.findViewById(R.id.facebookUrl);
        // The link text is fixed and only the href comes from bizInfo; LinkMovementMethod makes
        // the anchor respond to taps.
        tx.setText(Html.fromHtml("<a href=\"" + bizInfo.link + "\">Facebook Page</a>"));
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        tx = (TextView) v.findViewById(R.id.websiteUrl);
        tx.setText(Html.fromHtml("<a href=\"" + bizInfo.website + "\">Website</a>"));
        tx.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
