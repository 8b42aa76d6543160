/*
 * Lets the user pick one current job from their work history and returns it to the calling
 * activity as the "result" string extra. onCreate sets up the toolbar and posts an EduWorkEvent.
 * The DbEduWorkHist answer arrives at onEduWorkHist. If its result flag is false, it logs out and
 * starts MainActivity. Otherwise it fills a single-choice list with one row per job plus a final
 * "Not Known" row. The row matching the incoming "work" extra is pre-checked, a tap changes the
 * selection, and pressing Up sends the selection back and finishes.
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

public class WorkSelect extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The SDK is initialised here so that LoginManager can be used in onEduWorkHist.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_work_select);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),
			R.drawable.ic_arrow_back_alpha_24dp));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setTitle(getResources().getString(R.string.current_work));
		// An opaque ARGB grey for the title text.
		toolbar.setTitleTextColor(0xFF757575);
		// onEduWorkHist gets the reply only while this activity is registered, between onResume and
		// onPause.
		EventBus.getDefault().post(new EduWorkEvent());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Up navigation is used to hand the choice back: selWork is returned with RESULT_OK under
	 * "result", and the activity finishes.
	 */
	@Override
	public Intent getSupportParentActivityIntent()
	{
		Intent result = new Intent();
		result.putExtra("result", selWork);
		setResult(RESULT_OK, result);
		finish();
		return null;
	}
	/**
	 * Starts as the "work" extra even when that matches no row, so going back without tapping
	 * returns the extra unchanged; it is null if there was no extra.
	 */
	private String selWork;
	private DbEduWorkHist weHist;

	private void setSelections(ArrayList<DbWork> workHist)
	{
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < workHist.size(); i++)
		{
			DbWork work = workHist.get(i);
			// Each row reads "position - employer", e.g. "Cook - Diner".
			list.add(work.position.get("name") + " - " + work.employer.get("name"));
		}
		// "Not Known" is always the last row. It is also the row checked when the incoming extra
		// is null or matches no row.
		list.add("Not Known");
		final JbCheckArrayAdapter adapter = new JbCheckArrayAdapter(this, R.layout.list_text_item, list);
		ListView listView = (ListView)findViewById(R.id.selectWork);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		String inwork = getIntent().getStringExtra("work");
		selWork = inwork;
		// indexOf compares the whole row text, so the extra must equal "position - employer"
		// exactly to be preselected.
		if (list.indexOf(inwork) == -1) listView.setItemChecked(list.indexOf("Not Known"), true);
		else listView.setItemChecked(list.indexOf(inwork), true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The cast assumes each row view from list_text_item is a CheckableLayout.
				Checkable cv = (Checkable)view;
				cv.toggle();
				adapter.notifyDataSetChanged();
				// The tapped row's text becomes the value returned on Up.
				selWork = ((CheckableLayout)cv).getText();
			}
		});
	}
	
	@Subscribe
	public void onEduWorkHist(DbEduWorkHist ewhist)
	{
		weHist = ewhist;
		// A false result logs out and starts MainActivity with NEW_TASK and CLEAR_TOP flags
		// instead of showing the list.
		if (!weHist.result)
		{
			LoginManager.getInstance().logOut();
			Intent loginPage = new Intent(this, MainActivity.class);
			loginPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginPage);
		}
		else setSelections(weHist.workhist);
	}
	
	/**
	 * Row ids come from a map of row text to position, which is what lets hasStableIds return
	 * true. Rows with duplicate text share the id of the last such row.
	 */
	private class JbCheckArrayAdapter extends ArrayAdapter<String>
	{
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
		LayoutInflater mInflator;
		String itemString;
		
		public JbCheckArrayAdapter(Activity context, int jobTextItem, List<String> objects)
		{
			super(context, jobTextItem, objects);
			mInflator = context.getLayoutInflater();
			for (int i = 0; i < objects.size(); ++i)
				mIdMap.put(objects.get(i), i);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The holder caches the two child views on the row tag, so recycled rows skip
			// findViewById.
			class ViewHolder
			{
				TextView text;
				ImageView check;
			}
			ViewHolder holder = null;
			
			if (convertView == null)
			{
				convertView = mInflator.inflate(R.layout.list_text_item, null);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.jbText);
				holder.check = (ImageView)convertView.findViewById(R.id.jbCheckImage);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder)convertView.getTag();

		    // The check image is hidden on every bind, whatever the row's checked state.
		    holder.check.setVisibility(View.INVISIBLE);
		    holder.text.setText(getItem(position));
			return (convertView);
		}
		
		/**
		 * The id is looked up by the row's text. For example, rows "Cook - Diner" and "Not Known"
		 * get ids 0 and 1.
		 */
		@Override public long getItemId(int position)
		{
			String item = getItem(position);
			return (mIdMap.get(item));
		}

		@Override public boolean hasStableIds()
		{ return true; }
	}
}
