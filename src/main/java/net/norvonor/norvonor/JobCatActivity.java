/*
 * Multi-select list of job categories. onCreate sets up the toolbar and calls setSelections, which
 * shows the stored categories or the built-in default. It then pre-checks the categories passed as
 * comma-separated text in the "cat" extra. The done menu item calls doneSelect, which returns the
 * checked names joined by commas under "result" with RESULT_OK. CatArrayAdapter draws each
 * category and gives it a stable id equal to its index.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.norvonor.jlib.Constants;

public class JobCatActivity extends AppCompatActivity {

    /**
     * The raw comma-separated text of the "cat" extra.
     */
    private String selCat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_cat);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle(JobCatActivity.this.getResources()
                .getString(R.string.title_activity_sel_cat));
        // Opaque grey title text.
        toolbar.setTitleTextColor(0xFF757575);
        setSelections();
    }

    private void setSelections(){
        // Stored categories are shown when present, otherwise Constants.JOB_CATS. Positions to
        // check are looked up in list, which holds the shown categories.
        String[] jobcats = NorvonorUtils.getSPA(NorvonorUtils.SP_JOB_CATS);
        List<String> list = Arrays.asList(jobcats != null ? jobcats : Constants.JOB_CATS);
        // When nothing is stored, jobcats and list are both set to the default, so the adapter and
        // the index lookups below use the same array.
        if (jobcats==null) {
            jobcats = Constants.JOB_CATS;
            list = Arrays.asList(jobcats);
        }
        ArrayAdapter<String> adapter = new CatArrayAdapter(this,
                R.layout.list_text_item, jobcats);
        ListView listView = (ListView) findViewById(R.id.selectJobCat);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        // The caller must supply the "cat" extra, because split is called on it directly.
        selCat = getIntent().getStringExtra("cat");
        // For example, with categories [Sales, Retail], "Retail,Foo" checks position 1 for Retail
        // and position 0 for the unknown Foo.
        String[] sa = selCat.split(",");
        // unknown categories fall back to the first entry
        for(String asa : sa){
            if(list.indexOf(asa)==-1){
                listView.setItemChecked(0, true);
            } else {
                listView.setItemChecked(list.indexOf(asa), true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_jobcat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.done:{
                doneSelect();
                retVal = true;
                break;
            }
            default:{
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }

        return retVal;
    }

    /**
     * Collects the checked categories, on screen or not. With none checked, a snackbar asks for at
     * least one and the activity stays open.
     */
    private void doneSelect(){
        ListView listView = (ListView) findViewById(R.id.selectJobCat);
        ArrayList<String> selcat = new ArrayList<>();
        for(int i = 0; i<listView.getCount(); i++){
            if (listView.isItemChecked(i)){
                selcat.add((String) listView.getItemAtPosition(i));
            }
        }
        if(selcat.size()==0){
            snackIt(getResources().getString(R.string.atleast_one));
        } else {
            Intent result = new Intent();
            // Names are joined in list order, not in the order they were passed in: checking
            // Retail and Sales in [Sales, Retail] gives "Sales,Retail".
            result.putExtra("result",TextUtils.join(",", selcat.toArray()));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Shows msg with yellow text for the long duration; the returned snackbar isn't used by
     * doneSelect.
     */
    private Snackbar snackIt(String msg){
        Snackbar snackbar = Snackbar.make(findViewById(R.id.activitySelCat), msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
        return snackbar;
    }

    /**
     * Adapter that gives each category an id equal to its position in the array passed to the
     * constructor.
     */
    private class CatArrayAdapter extends ArrayAdapter<String> {

        /**
         * Maps each category to its index; a repeated name keeps the index of its last occurrence.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        LayoutInflater mInflator;
        Context context;

        public CatArrayAdapter(Activity context, int textViewResourceId,
                                String[] objects) {
            super(context, textViewResourceId, objects);
            mInflator = context.getLayoutInflater();
            for (int i = 0; i < objects.length; ++i) {
                mIdMap.put(objects[i], i);
            }
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated once and its views are cached in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if(convertView==null){
                convertView = mInflator.inflate(R.layout.list_text_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.jbText);
                holder.check = (ImageView) convertView.findViewById(R.id.jbCheckImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(CatArrayAdapter.this.getItem(position));
            // The check image is hidden on every bind.
            holder.check.setVisibility(View.INVISIBLE);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Looks the id up by name, so for [Sales, Retail] position 1 gives id 1; a repeated
            // name gives the index of its last occurrence.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        class ViewHolder {
            TextView text;
            ImageView check;
        }

    }


}
