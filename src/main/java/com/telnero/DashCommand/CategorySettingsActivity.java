/*
 * Shows the settings of one category, named by the "category" intent extra or "Units" by default,
 * as rows of translated name and current value. Tapping a row stores its index in selectedPosition
 * and opens a managed dialog. "Start of day" gets a whole-hour time picker; every other setting
 * gets a single-choice list of allowed values. Both dialogs write the pick through
 * MainActivity.SetSettingCurrentValue, update the row label and call removeDialog, so the next
 * showDialog builds them again with fresh values.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

public class CategorySettingsActivity 
extends PPE_Activity
implements AdapterView.OnItemClickListener
{
	String category = "Units";
	ListView listView = null;
	PListAdapter adapter = null;
	
	/**
	 * Untranslated setting names, one per adapter row in the same order; code below indexes both
	 * with one position.
	 */
	String[] categorySettingList = null;
	
	private final int DIALOG_CHOICES = 1;
	private final int DIALOG_TIME = 2;
	
	/**
	 * Saved in onSaveInstanceState because onCreateDialog reads it when a managed dialog is
	 * recreated.
	 */
	private int selectedPosition = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			category = bundle.getString("category");	
		
		if(savedInstanceState != null)
		{
			selectedPosition = savedInstanceState.getInt("selectedPosition");
		}
		
		setTitle(MainActivity.GetCategoryTranslation(category));

		categorySettingList = MainActivity.GetCategorySettingList(category);
		
		setContentView(R.layout.list_plain);

		listView = (ListView)findViewById(R.id.list);

		adapter = new PListAdapter(this);

		for(int i = 0; i < categorySettingList.length; i++)
		{
			String label = MainActivity.GetSettingTranslation(categorySettingList[i]);
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, label, MainActivity.GetSettingCurrentValue(categorySettingList[i])));
		}

		((Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null)).intValue();
		
		if(MainActivity.USE_CARBON_BACKGROUND)
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	} 
	
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("selectedPosition", selectedPosition);
	}

	
	private class TimeValues
	{
		private int hour;
		private boolean is24HourView;
		
		TimeValues(int newHour, boolean new24HourView)
		{
			hour = newHour;
			is24HourView = new24HourView;
		}
	}
	
	
	private String BuildTimeString(int newHour, boolean is24View)
	{
		// Examples: in 24-hour form 13 gives "13:00"; in 12-hour form 0 gives "12:00 AM", 12 gives
		// "12:00 PM" and 13 gives "1:00 PM".
		if(is24View)
			return newHour + ":00";
		else
		{
			if(newHour == 0)
				return "12:00 AM";
			else if(newHour < 12)
				return newHour + ":00 AM";
			else if(newHour == 12)
				return "12:00 PM";
			else
				return (newHour - 12) + ":00 PM";
		}
	}
	
	
	private TimeValues ParseString(String timeString)
	{
		// Splits on spaces and colons: "1:00 PM" gives three tokens and hour 13, "12:00 AM" gives
		// hour 0, and a two-token string such as "13:00" counts as 24-hour. Minutes are ignored.
		String[] tokens = timeString.split("[ :]");
		
		int newHour = Integer.parseInt(tokens[0]);

		boolean is24HourView = false;
		if(tokens.length > 2)
		{
			if(tokens[2].equals("PM"))
			{
				if(newHour != 12)
					newHour += 12;
			}
			else if(newHour == 12)
				newHour = 0;
		}
		else
			is24HourView = true;
		
		return new TimeValues(newHour, is24HourView);
	}
	
	
	private Dialog CreateChoiceDialog()
	{
		String choices[] = MainActivity.GetSettingValueList(categorySettingList[selectedPosition]);
		
		int i = 0;
		String currentValue = MainActivity.GetSettingCurrentValue(categorySettingList[selectedPosition]);
		// Falls back to the first choice when the current value is not in the list.
		int currentIndex = 0;
		for(i = 0; i < choices.length; i++)
		{
			if(choices[i].equals(currentValue))
			{
				currentIndex = i;
				break;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MainActivity.GetSettingTranslation(categorySettingList[selectedPosition]));
		// Removing on cancel as well keeps showDialog from reusing a cached dialog with stale
		// choices.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface arg0){removeDialog(DIALOG_CHOICES);}});
		builder.setSingleChoiceItems(choices, currentIndex, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item) {
				// The "Time format" branch below runs only when the pick differs from
				// currentValue, which was captured when the dialog was built.
				MainActivity.SetSettingCurrentValue(categorySettingList[selectedPosition], choices[item]);

				((PListItem)adapter.getItem(selectedPosition)).label2Text = choices[item];
				
				// when the time format changes, rewrite the "Start of day" setting
				// with the same hour in the new format
				if(categorySettingList[selectedPosition].equals("Time format") && !choices[item].equals(currentValue))
				{
					PListItem timeListItem = null;
					int timeIndex;
					for(timeIndex = 0; timeIndex < adapter.getCount(); timeIndex++)
					{
						timeListItem = (PListItem)adapter.getItem(timeIndex);
						if(categorySettingList[timeIndex].equals("Start of day"))
							break;
					}
					
					// Stops when no "Start of day" row exists, in which case the loop ends with
					// timeIndex equal to the count.
					if(timeListItem == null || timeIndex == adapter.getCount())
						return;
					
					String timeString = MainActivity.GetSettingCurrentValue(categorySettingList[timeIndex]);
					TimeValues timeValues = ParseString(timeString);

					// Rebuilds the time in the opposite of its stored format, e.g. "7:00 PM"
					// parses to 19 and becomes "19:00".
					timeString = BuildTimeString(timeValues.hour, !timeValues.is24HourView);

					MainActivity.SetSettingCurrentValue(categorySettingList[timeIndex], timeString);

					timeListItem.label2Text = timeString;
				}
				
				adapter.notifyDataSetChanged();
				removeDialog(DIALOG_CHOICES);
			}
		});
		return builder.create();	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_CHOICES:
			return CreateChoiceDialog();
		
		case DIALOG_TIME:
			// The picker uses the stored string's format, so editing keeps 12-hour or 24-hour
			// style.
			String timeString = MainActivity.GetSettingCurrentValue(categorySettingList[selectedPosition]);			
			TimeValues timeValues = ParseString(timeString);

			// listPosition is captured now, so the callback writes to the row that opened the
			// picker.
			TimePickerDialog dialog = new TimePickerDialog2(this, timeValues.hour, timeValues.is24HourView, selectedPosition);
			dialog.setMessage(getString(R.string.start_of_day_hint));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface arg0){removeDialog(DIALOG_TIME);}});

			return dialog;
		}
		
		return super.onCreateDialog(id);
	}

	
	private class TimePickerDialog2 extends TimePickerDialog
	{
		TimePickerDialog2(Context context, int hour, final boolean is24HourView, final int listPosition)
		{
			super(	context, 
					new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
				{
					String timeString = BuildTimeString(hourOfDay, is24HourView);

					MainActivity.SetSettingCurrentValue(categorySettingList[listPosition], timeString);

					((PListItem)adapter.getItem(listPosition)).label2Text = timeString;

					((PListAdapter)listView.getAdapter()).notifyDataSetChanged();

					removeDialog(DIALOG_TIME);
				}
			}, 
					hour, 
					0, 
					is24HourView);			
		}
		
		// only whole hours can be picked
		public void onTimeChanged(TimePicker view, int hour, int minute)
		{
			// Snaps any minute change back to zero; onTimeSet ignores the minute anyway.
			if(minute != 0)
				view.setCurrentMinute(0);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Set before showDialog because onCreateDialog reads it.
		selectedPosition = position;
		
		// Compares the untranslated setting name.
		if(categorySettingList[position].equals("Start of day"))
			showDialog(DIALOG_TIME);
		else
			showDialog(DIALOG_CHOICES);
	}
}
