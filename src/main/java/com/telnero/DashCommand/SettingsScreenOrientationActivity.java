/*
 * Offers five screen orientations as radio rows and handles a choice in saveSelection. That method
 * saves the chosen display label through MainActivity, sets MainActivity.s_appOrientation to the
 * matching ActivityInfo constant, and then calls Rotate. A row tap and a radio check both go
 * through saveSelection and then move the radio. GetOrientationFromSettings maps the saved label
 * back to an ActivityInfo constant, so other code can read the setting without this screen.
 */
package com.telnero.DashCommand;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsScreenOrientationActivity extends PPE_Activity implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * These labels are both the row text and the saved value. Renaming one changes what is stored
	 * and stops values saved under the old label from matching.
	 */
	private static final String STR_AUTO = "Auto";
	private static final String STR_PORTRAIT = "Portrait";
	private static final String STR_REVERSE_PORTRAIT = "Reverse Portrait";
	private static final String STR_LANDSCAPE = "Landscape";
	private static final String STR_REVERSE_LANDSCAPE = "Reverse Landscape";

	/**
	 * Positions follow the order in which onCreate adds the rows.
	 */
	private final int ROW_AUTO = 0;
	private final int ROW_PORTRAIT = 1;
	private final int ROW_REVERSE_PORTRAIT = 2;
	private final int ROW_LANDSCAPE = 3;
	private final int ROW_REVERSE_LANDSCAPE = 4;

	private ListView listView = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MenuItem hideItem = item;
		int id = hideItem.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_plain);
		listView = (ListView) findViewById(R.id.list);
		PListAdapter adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);

		if (MainActivity.USE_CARBON_BACKGROUND) {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}

		// A radio is checked only when the saved string equals one of the labels; any other saved
		// value leaves all five rows unchecked.
		String orientation = MainActivity.Settings_GetScreenOrientation();
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, STR_AUTO, orientation
				.equals(STR_AUTO)));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, STR_PORTRAIT,
				orientation.equals(STR_PORTRAIT)));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, STR_REVERSE_PORTRAIT,
				orientation.equals(STR_REVERSE_PORTRAIT)));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, STR_LANDSCAPE,
				orientation.equals(STR_LANDSCAPE)));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, STR_REVERSE_LANDSCAPE,
				orientation.equals(STR_REVERSE_LANDSCAPE)));

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		saveSelection(pos);
		PListAdapter adapter = (PListAdapter) listView.getAdapter();
		adapter.RadioSelected(pos);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int pos = (Integer) buttonView.getTag();
		saveSelection(pos);
		PListAdapter adapter = (PListAdapter) listView.getAdapter();
		adapter.RadioSelected(pos);
	}

	private void saveSelection(int pos) {
		String option = null;
		// The positions differ, so at most one of these ifs runs. A position outside 0 to 4 leaves
		// s_appOrientation unchanged and passes a null option to the save.
		if (pos == ROW_AUTO) {
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			option = STR_AUTO;
		}
		if (pos == ROW_PORTRAIT) {
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			option = STR_PORTRAIT;
		}
		if (pos == ROW_REVERSE_PORTRAIT) {
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			option = STR_REVERSE_PORTRAIT;
		}
		if (pos == ROW_LANDSCAPE) {
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			option = STR_LANDSCAPE;
		}
		if (pos == ROW_REVERSE_LANDSCAPE) {
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			option = STR_REVERSE_LANDSCAPE;
		}
		MainActivity.Settings_SetScreenOrientation(option);
		Rotate();
	}

	/**
	 * Auto and any saved string that is not one of the labels fall back to
	 * SCREEN_ORIENTATION_SENSOR, which is the value saveSelection uses for Auto.
	 */
	public static int GetOrientationFromSettings() {
		int 
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		String savedOrientation = MainActivity.Settings_GetScreenOrientation();
		if (savedOrientation.equals(STR_PORTRAIT)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (savedOrientation.equals(STR_REVERSE_PORTRAIT)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if (savedOrientation.equals(STR_LANDSCAPE)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (savedOrientation.equals(STR_REVERSE_LANDSCAPE)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		return orientation;
	}

}
