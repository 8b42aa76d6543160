/*
 * Shows a dialog that cannot be cancelled, where the user picks a job category, a distance unit
 * and a search radius. The picks are gathered into one UserAttrs as the widgets change.
 * onCreateDialog only builds the dialog. onStart runs after the dialog's buttons exist: it wires
 * the Save button and the widget listeners, then seeds the unit and radius from the widgets'
 * starting state. Save passes the UserAttrs to the host activity, which must implement
 * QuickPrefsListener, and closes the dialog only once a category is set.
 */
package net.norvonor.norvonor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class QuickPrefsFragment extends DialogFragment
{
	private View view;
	/**
	 * The host activity must implement this, because handlePrefs casts getActivity() to it when
	 * Save is pressed.
	 */
	public interface QuickPrefsListener { void onSetPrefs(UserAttrs ua); }
	private UserAttrs userAttrs = new UserAttrs();
	
	/**
	 * The title is kept in the arguments Bundle so it is still there if the fragment is
	 * re-created; onCreateDialog uses a fixed title when it is missing.
	 */
	public static QuickPrefsFragment newInstance(String title)
	{
		QuickPrefsFragment frag = new QuickPrefsFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_quick_prefs, null);
		String title = getArguments().getString("title", "Set Search Preferences");
		// Save gets no listener here. The handler that can keep the dialog open when no category
		// is set is attached to the button in onStart, replacing the default click that would
		// dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setView(view).setTitle(title)
			.setPositiveButton("Save", null)
			.setNegativeButton(null, null);
		
		// With cancelling off, neither the back key nor a tap outside closes the dialog, so Save
		// is the only way out.
		setCancelable(false);
		return builder.create();
	}
	
	@Override public void onStart()
	{
		super.onStart();
		// The dialog's buttons only exist once it has been created and shown, which is why this
		// wiring is done in onStart.
		AlertDialog dialog = (AlertDialog)getDialog();
		Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { handlePrefs(); }
		});

		Spinner spinner = (Spinner)view.findViewById(R.id.chooseCat);

		// Categories come from a stored string array. If none is stored, the spinner gets no
		// adapter and jobcat stays null, so Save keeps showing the choose-category toast.
		String[] jobCats = NorvonorUtils.getSPA(NorvonorUtils.SP_JOB_CATS);
		if (jobCats != null)
		{
			ArrayList<String> cats = new ArrayList<String>();
			for (int i = 0; i < jobCats.length; i++) cats.add(jobCats[i]);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, cats);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		
		// A spinner reports its first item as selected when it is laid out, so jobcat is normally
		// the first category even if the user never opens the spinner.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
			{ userAttrs.jobcat = parent.getItemAtPosition(position).toString(); }
 
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		RadioGroup rg = (RadioGroup)view.findViewById(R.id.radiusUnits);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(RadioGroup rg, int checkedId)
			{
				// Any checked id other than the miles button means kilometres.
				if (rg.getCheckedRadioButtonId() == R.id.inMiles) userAttrs.radiusu = "mi";
				else userAttrs.radiusu = "km";
			}
		});

		SeekBar seekBar = (SeekBar)view.findViewById(R.id.discoSeek);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				TextView sm = (TextView)view.findViewById(R.id.discoDist);
				// The label shows the raw progress plus the current unit; for example, progress 25
				// with miles selected shows "25 mi".
				sm.setText(Integer.toString(progress) + " " + userAttrs.radiusu);
				userAttrs.sradius = progress;
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		//by default
		if (rg.getCheckedRadioButtonId() == R.id.inMiles)
			userAttrs.radiusu = "mi";
		else userAttrs.radiusu = "km";

		// The listeners fire only on change, so the starting radius is read straight from the bar
		// here. This way Save carries a unit and a radius even if the user changes neither.
		userAttrs.sradius = seekBar.getProgress();
		TextView sm = (TextView)view.findViewById(R.id.discoDist);
		sm.setText(Integer.toString(userAttrs.sradius) + " " + userAttrs.radiusu);
	}

	private void handlePrefs()
	{
		// Only the category is required. The radius may be 0, and onStart has already set the
		// unit.
		if (userAttrs.jobcat == null)
			Toast.makeText(getContext(), getResources().getString(
				R.string.choose_category), Toast.LENGTH_LONG).show();
		else
		{
			QuickPrefsListener listener = (QuickPrefsListener)getActivity();
			// The listener receives the same UserAttrs instance that this dialog has been filling
			// in.
			listener.onSetPrefs(userAttrs);
			dismiss();
		}
	}
}
