/*
 * Fragment showing a business's about and general info text for the bizid in its arguments.
 * onCreateView looks the business up in the local DbBizInfo table and shows it at once; if it is
 * absent, the fragment registers on the event bus and posts a BizEvent, and the matching
 * BizResponse is saved locally and then shown. The fragment unregisters when the reply arrives or
 * when its view is destroyed.
 */
package net.norvonor.norvonor;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IntroFragment extends Fragment {
    private DbBizInfo bizInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.bizintro_slider, container, false);
        String bizid=getArguments().getString("bizid");
        // Stays null when the query throws, which sends control to the remote request.
        List<DbBizInfo> allbiz=null;
        try {
            allbiz= DbBizInfo.find(DbBizInfo.class, "bizid = ?",bizid);
        } catch (SQLiteException e){
            //table does not exists
        }
        if(allbiz!=null&&!allbiz.isEmpty()) {
            bizInfo = allbiz.get(0);
            set(v,bizInfo);
        }else{
            // Registering before posting lets a reply delivered during the post still be received.
            EventBus.getDefault().register(this);
            EventBus.getDefault().post(new BizEvent(bizid));
        }
        return v;
    }


    public static IntroFragment newInstance(String bizid) {
        IntroFragment f = new IntroFragment();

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
    public void onBizIdEvent(BizResponse event) {
        // Another business's reply is left for the fragment that asked for it.
        if (!getArguments().getString("bizid").equals(event.biz.bizid)) return;
        // Unregisters after the first matching reply, so later replies for this bizid are ignored.
        EventBus.getDefault().unregister(this);
        bizInfo = event.biz;
        // Saving the reply lets the next onCreateView for this bizid take the local path.
        bizInfo.save();
        set(getView(),bizInfo);
    }

    /**
     * Fills about into bizIntro and general_info into bizDesc; the description field is not shown.
     */
    private void set(View v,DbBizInfo bizInfo) {
        TextView tv = (TextView)v.findViewById(R.id.bizIntro);
        tv.setText(bizInfo.about);
        tv = (TextView)v.findViewById(R.id.bizDesc);
        tv.setText(bizInfo.general_info);
    }

}
