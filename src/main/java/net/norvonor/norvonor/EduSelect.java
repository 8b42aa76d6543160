/*
 * Screen for choosing the user's current school from their education history. onCreate posts
 * EduWorkEvent, and the DbEduWorkHist reply, received only while registered between onResume and
 * onPause, either logs the user out to MainActivity when result is false or fills a single-choice
 * list of school names followed by "Not Known". The incoming "edu" extra preselects its row, and
 * pressing Up returns the last selection as the "result" extra.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EduSelect extends AppCompatActivity {
    private DbEduWorkHist weHist;
    /**
     * Starts as the incoming "edu" extra and becomes the text of the last clicked row; stays null
     * if there was no extra and nothing was clicked.
     */
    private String selEdu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before onEduWorkHist can call LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_edu_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.ic_arrow_back_alpha_24dp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getResources().getString(R.string.current_edu));
        toolbar.setTitleTextColor(0xff757575);
        // The reply reaches onEduWorkHist only if it is delivered after onResume registers; a reply
        // sent synchronously here would be lost.
        EventBus.getDefault().post(new EduWorkEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so replies arriving while paused are
        // not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Always RESULT_OK, even when the selection is unchanged or null.
        Intent result=new Intent();
        result.putExtra("result",selEdu);
        setResult(Activity.RESULT_OK,result);
        finish();
        return null;
    }

    private class JbCheckArrayAdapter extends ArrayAdapter<String>{

        /**
         * Maps row text to its first-build position; duplicate names keep the last index.
         */
        HashMap<String, Integer> mIdMap = new HashMap<>();
        LayoutInflater mInflator;

        public JbCheckArrayAdapter(Activity context, int id, List<String> objects) {
            super(context, id, objects);
            mInflator = context.getLayoutInflater();
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }

        }

        class ViewHolder{
            TextView text;
            ImageView check;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JbCheckArrayAdapter.ViewHolder holder;
            // Recycled rows reuse their tagged ViewHolder instead of repeating findViewById.
            if(convertView == null){
                convertView = mInflator.inflate(R.layout.list_text_item,null);
                holder = new JbCheckArrayAdapter.ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.jbText);
                holder.check = (ImageView) convertView.findViewById(R.id.jbCheckImage);
                convertView.setTag(holder);
            }else{
                holder = (JbCheckArrayAdapter.ViewHolder)convertView.getTag();
            }
            // The check image is hidden on every bind, including recycled rows.
            holder.check.setVisibility(View.INVISIBLE);
            holder.text.setText(getItem(position));
            return convertView;
        }
        String itemString;


        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // The id is looked up by text, so rows with equal text share one id.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Builds the row list from school names and selects the row matching the incoming extra.
     */
    private void setSelections(ArrayList<DbEdu> eduHist){
        final ArrayList<String> list = new ArrayList<>();
        for(int i=0;i<eduHist.size();i++){
            DbEdu edu = eduHist.get(i);
            // A school map with no "name" key adds a null row.
            list.add(edu.school.get("name"));
        }
        // Always the last row, at index eduHist.size().
        list.add("Not Known");
        final ArrayAdapter<String> adapter=new EduSelect.JbCheckArrayAdapter(this,R.layout.list_text_item,list);
        ListView listView=(ListView)findViewById(R.id.selectEdu);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        String inedu=getIntent().getStringExtra("edu");
        selEdu=inedu;
        // For example, history [A, B] with extra "C" gives rows [A, B, Not Known] and checks index
        // 2; a null extra does the same, while selEdu still holds the extra unchanged.
        if(list.indexOf(inedu)==-1)
            listView.setItemChecked(list.indexOf("Not Known"),true);
        else
            listView.setItemChecked(list.indexOf(inedu),true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view is expected to be a CheckableLayout, which is both Checkable and
                // the source of the row text.
                Checkable child= (Checkable)view;
                child.toggle();
                adapter.notifyDataSetChanged();
                // Clicking the last row sets selEdu to "Not Known".
                selEdu=((CheckableLayout)child).getText();
            }
        });
    }

    @Subscribe
    public void onEduWorkHist(DbEduWorkHist eduHist) {
        weHist=eduHist;
        if(!weHist.result){
            LoginManager.getInstance().logOut();
            Intent loginPage = new Intent(this, MainActivity.class);
            loginPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginPage);
        }else
            setSelections(weHist.eduhist);
    }
}
