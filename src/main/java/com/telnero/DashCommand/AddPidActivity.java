/*
 * Lets the user pick PIDs from a list built from MainActivity.GetPidString and returns the picks
 * to the caller as a "selectedPids" string array. The starting selection and an optional limit
 * come from the intent. Each click toggles a PID in m_selectedPids, but a locked PID brings up a
 * purchase prompt instead of being added. setLayout rebuilds the adapter's data from scratch
 * whenever the search text, the show-all toggle or the sort choice changes: grouped when the
 * search is empty, one flat group otherwise. Back, or reaching the limit, ends the activity with
 * RESULT_OK.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class AddPidActivity 
	extends PPE_Activity
	implements ExpandableListView.OnChildClickListener,
	DialogInterface.OnClickListener,
	TextWatcher
{
	ExpandableListView listView = null;
	PidInfoAdapter adapter = null;
	/**
	 * When false, both list builders leave out PIDs whose available flag is false; the menu item
	 * flips it.
	 */
	boolean showAllPids = false;

	/**
	 * Codes of the PIDs currently chosen; both list builders read it to set is_selected, and
	 * sendResultAndFinish sends it back.
	 */
	private List<String> m_selectedPids = null;
	/**
	 * The row last clicked; addPid, removePid and the purchase dialog all act on it, so
	 * onChildClick must set it first.
	 */
	private PidInfo selectedPid = null;
	
	private final int SORT_NONE = 0;
	private final int SORT_CATEGORY = 1;
	private final int SORT_TYPE= 2;
	private final int SORT_MANUFACTURER = 3;
	
	/**
	 * Chooses which PidInfo field names the groups in ParsePidList; the flat search list ignores
	 * it.
	 */
	private int sortMethod = SORT_CATEGORY;
	private String searchString = "";
	/**
	 * Zero means no limit; otherwise onChildClick finishes once the selection size equals it.
	 */
	private int m_maxPids = 0;
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	    
		
		// The intent must carry extras with a "selectedPids" array, because m_selectedPids is only
		// created here and every list build and click reads it.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			m_selectedPids = new ArrayList<String>();
			String[] tempArray = bundle.getStringArray("selectedPids");
			for(int i = 0; i < tempArray.length; i++)
				m_selectedPids.add(tempArray[i]);			
			
			// Bundle.getInt returns 0 for a missing key, which leaves the limit off.
			int tempInt = bundle.getInt("maxPids");
			if(tempInt != 0)
				m_maxPids = tempInt;
		}	
		
		setContentView(R.layout.list_expandable);
		
		// The first view is always grouped, since searchString starts empty.
		ArrayList<NamedArrayList<PidInfo>> pidInfoList = ParsePidList();
		
		listView = (ExpandableListView)findViewById(R.id.list);
		adapter = new PidInfoAdapter(this, pidInfoList);
	
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);

		EditText editText = (EditText)findViewById(R.id.search_text);
		editText.addTextChangedListener(this);
	}

	// sets the layout of the activity (whether PIDs are displayed in separate groups or not)
	private void setLayout()
	{
		// if a search string has been entered, flatten the list (remove groups)
		if(searchString.compareTo("") == 0)
		{
			// unflatten the pid info list
			adapter.pidInfoList = ParsePidList();
			
			// Every group starts collapsed after a grouped rebuild.
			adapter.Unflatten();
			int groupCount = adapter.getGroupCount();
			for(int i = 0; i < groupCount; i++)
				listView.collapseGroup(i);
		}
		else
		{
			// flatten the pid info list
			adapter.pidInfoList = ParsePidListNoGroups();
			
			// The flat list has a single group named "", expanded here so its matches show without
			// a tap.
			adapter.Flatten();
			int groupCount = adapter.getGroupCount();
			for(int i = 0; i < groupCount; i++)
				listView.expandGroup(i);			
		}		
		
		adapter.notifyDataSetChanged();		
	}
	
	
	public void addPid()
	{
		// A locked PID is never added; the dialog offers the purchase page instead, so callers
		// must not assume the add succeeded.
		if (selectedPid.isLocked()) {
			showUnlicensedPidMessage();
		} else {
			m_selectedPids.add(selectedPid.PID);
		}
	}
	
	
	public void removePid()
	{
		// List.remove(Object) drops the first equal code and leaves the list unchanged if the code
		// is absent.
		m_selectedPids.remove(selectedPid.PID);
	}
	
	
	public void showUnlicensedPidMessage()
	{
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setMessage(selectedPid.PID + " is not licensed. Would you like to purchase this PID?")
		.setPositiveButton("Yes", new UnlicensedPidHandler())
		.setNegativeButton("No", null)
		.show();
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem temp = menu.findItem(R.id.menu_show_pids);
		// The title follows the current showAllPids state each time the menu is prepared.
		if(showAllPids)
			temp.setTitle(R.string.add_pid_menu_title1);
		else
			temp.setTitle(R.string.add_pid_menu_title2);
		
		return true;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_pid_menu, menu);
		return true;
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		if(item.getItemId() == R.id.menu_show_pids)
		{
			// Flips between all PIDs and only available ones, then rebuilds the list in the
			// current mode.
			showAllPids = showAllPids ? false : true;
			
			setLayout();
			
			return true;
		}
		else if(item.getItemId() == R.id.menu_sort_pids)
		{
			SortButtonPressed();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Builds a single group named "" that holds every PID whose name, PID or units contain the
	 * search text. The fields and searchString are lowercased.
	 */
	private ArrayList<NamedArrayList<PidInfo>> ParsePidListNoGroups()
	{
		// Each call parses a fresh PidInfo array, so is_selected is recomputed from m_selectedPids
		// rather than kept from earlier rows.
		PidInfo[] tempPidInfoArray = PidInfo.PidInfoCreator(MainActivity.GetPidString());
		
		ArrayList<NamedArrayList<PidInfo>> pidInfoList = new ArrayList<NamedArrayList<PidInfo>>();
		NamedArrayList<PidInfo> pidList = new NamedArrayList<PidInfo>("");
		pidInfoList.add(pidList);

		for(int i = 0; i < tempPidInfoArray.length; i++) 			
		{			
			// mark as selected if currently selected
			tempPidInfoArray[i].is_selected = m_selectedPids.contains(tempPidInfoArray[i].PID); 
				
			if(showAllPids == false)
			{
				// if only 'available' PIDs should be shown and this PID is not available, don't add it
				// to the list of available PIDs
				if(tempPidInfoArray[i].available == false)
					continue;
			}
			
			// With an empty search every PID is skipped and the single group stays empty;
			// setLayout only calls this builder for a non-empty search.
			if(searchString.compareTo("") != 0)
			{
				if(tempPidInfoArray[i].PID_name.toLowerCase().contains(searchString) == false &&
						tempPidInfoArray[i].PID.toLowerCase().contains(searchString) == false &&
						tempPidInfoArray[i].unitsStr.toLowerCase().contains(searchString) == false)
					continue;
			}
			else
			{
				continue;
			}
			
			boolean inserted = false;;
			boolean thisPidIsConstOrCalc = pidIsConstOrCalc(tempPidInfoArray[i].PID);
			
			// regular PIDs come first, CONST/CALC PIDs after them; each part sorted by PID
			for(int j = 0; j < pidList.size(); j++)
			{
				PidInfo tempPidInfo = pidList.get(j);
				
				boolean tempPidInfoIsConstOrCalc = pidIsConstOrCalc(tempPidInfo.PID);				
				// A new PID goes before the first row that is CONST/CALC while the new one is
				// regular, or, when both are in the same part, before the first row with a larger
				// code. Example: rows [A10, CALC1] and new B2. A10 is regular and smaller, so B2
				// does not go there. CALC1 is CONST/CALC, so B2 is inserted at index 1, giving
				// [A10, B2, CALC1].
				if((!thisPidIsConstOrCalc && tempPidInfoIsConstOrCalc) ||
					((thisPidIsConstOrCalc && !tempPidInfoIsConstOrCalc) == false &&
					tempPidInfo.PID.compareTo(tempPidInfoArray[i].PID) > 0))						
				{
					pidList.add(j, tempPidInfoArray[i]);
					inserted = true;
					break;
				}
			}
			
			// Appends when no row qualifies, which includes an empty list.
			if(inserted == false)
				pidList.add(tempPidInfoArray[i]);
		}

		return pidInfoList;
	}


	private ArrayList<NamedArrayList<PidInfo>> ParsePidList()
	{
		PidInfo[] tempPidInfoArray = PidInfo.PidInfoCreator(MainActivity.GetPidString());

		ArrayList<NamedArrayList<PidInfo>> pidInfoList = new ArrayList<NamedArrayList<PidInfo>>();

		for(int i = 0; i < tempPidInfoArray.length; i++) 			
		{			
			// mark as selected if currently selected
			tempPidInfoArray[i].is_selected = m_selectedPids.contains(tempPidInfoArray[i].PID); 
				
			if(showAllPids == false)
			{
				// if only 'available' PIDs should be shown and this PID is not available, don't add it
				// to the list of available PIDs
				if(tempPidInfoArray[i].available == false)
					continue;
			}
			
			NamedArrayList<PidInfo> parentGroup;
			String categoryStr = "";
			
			// SORT_NONE leaves categoryStr empty, so every PID lands in one group named "".
			switch(sortMethod)
			{
			case SORT_NONE:
				break;
				
			case SORT_CATEGORY:
				categoryStr = tempPidInfoArray[i].category;
				break;
				
			case SORT_TYPE:
				categoryStr = tempPidInfoArray[i].parameter_type;
				break;
				
			case SORT_MANUFACTURER:
				categoryStr = tempPidInfoArray[i].manufacturer;
				break;
			}
			
			// see if this node exists in the parent list group
			parentGroup = FindParentNode(pidInfoList, categoryStr);
			
			// if the parent group node doesn't exist, create it and add it to the parent group nodes list 
			if(parentGroup == null)
			{
				parentGroup = new NamedArrayList<PidInfo>(categoryStr);

				boolean inserted = false;
				// Keeps groups in ascending name order by String.compareTo: a new group goes
				// before the first larger name, or at the end if none is larger.
				for(int j = 0; j < pidInfoList.size(); j++)
				{
					if(pidInfoList.get(j).name.compareTo(categoryStr) > 0)
					{
						pidInfoList.add(j, parentGroup);
						inserted = true;
						break;
					}
				}
				
				if(inserted == false)
					pidInfoList.add(parentGroup);
			}

			boolean inserted = false;;
			boolean thisPidIsConstOrCalc = pidIsConstOrCalc(tempPidInfoArray[i].PID);
			
			// regular PIDs come first, CONST/CALC PIDs after them; each part sorted by PID
			for(int j = 0; j < parentGroup.size(); j++)
			{
				PidInfo tempPidInfo = parentGroup.get(j);
				
				boolean tempPidInfoIsConstOrCalc = pidIsConstOrCalc(tempPidInfo.PID);				
				// Same ordering rule as the flat list: regular PIDs by code first, then CONST/CALC
				// PIDs by code.
				if((!thisPidIsConstOrCalc && tempPidInfoIsConstOrCalc) ||
					((thisPidIsConstOrCalc && !tempPidInfoIsConstOrCalc) == false &&
					tempPidInfo.PID.compareTo(tempPidInfoArray[i].PID) > 0))						
				{
					parentGroup.add(j, tempPidInfoArray[i]);
					inserted = true;
					break;
				}
			}
			
			if(inserted == false)
				parentGroup.add(tempPidInfoArray[i]);
		}

		return pidInfoList;
	}

	
	private NamedArrayList<PidInfo> FindParentNode(ArrayList<NamedArrayList<PidInfo>> list, String searchString)
	{
		for(int i = 0; i < list.size(); i++)
		{
			// Exact, case-sensitive name match; returns null when no group has that name.
			if(list.get(i).name.equals(searchString))
				return list.get(i);
		}
		
		return null;
	}
	
	
	private boolean pidIsConstOrCalc(String pid)
	{
		// Only the start of the code counts, e.g. "CALC_X" matches through the four-character
		// check while "XCALC" matches neither.
		if(pid.substring(0, 5).compareTo("CONST") == 0)
			return true;
		if(pid.substring(0, 4).compareTo("CALC") == 0)
			return true;
		
		return false;
	}
	

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) 
	{
		PidInfo pidInfo = (PidInfo)adapter.getChild(groupPosition, childPosition);
		// Stored so the purchase dialog, which answers later, still knows which PID was clicked.
		selectedPid = pidInfo;
		
		if(pidInfo.is_selected) {
			removePid();
			pidInfo.is_selected = false;
		} else {
			addPid();
			// Read back from the list rather than set to true, because addPid does not add a
			// locked PID.
			pidInfo.is_selected = m_selectedPids.contains(pidInfo.PID);
		}

		// Rebinds the clicked row in place, passing it as the convertView, so its selection mark
		// updates without a full notifyDataSetChanged.
		adapter.getChildView(groupPosition, childPosition, false, v, null);
		
		// if maxPids is defined for this activity, finish the activity when the maxPids has been reached.
		if(m_maxPids != 0 && m_selectedPids.size() == m_maxPids)
			sendResultAndFinish();
		
		return false;
	}


	private class UnlicensedPidHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				// Opens the purchase page for the clicked PID's manufacturer and the current
				// vehicle's year; No just closes the dialog.
				MainActivity.globalMainActivity.LaunchPurchasePidPage(selectedPid.manufacturer, MainActivity.GetVehicleYear(MainActivity.GetCurrentVehicleKey()));
				break;
		
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}	
		}		
	}
	
	
	public void SortButtonPressed()
	{
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

		// Each button gets its own SortHandler, which maps the button code it receives to a sort
		// method.
		alert_box.setMessage("How do you want the PID list sorted?")
		.setPositiveButton("Category", new SortHandler())
		.setNegativeButton("Type", new SortHandler())
		.setNeutralButton("Manufacturer", new SortHandler())
		.setTitle("Sort")
		.create()
		.show();			
	}
	
	
	private class SortHandler implements DialogInterface.OnClickListener
	{
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				sortMethod = SORT_CATEGORY;
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				sortMethod = SORT_TYPE;
				break;
				
			case DialogInterface.BUTTON_NEUTRAL:
				sortMethod = SORT_MANUFACTURER;
				break;
			}
			
			// Rebuilds even during an active search, where the flat list ignores sortMethod; the
			// new grouping shows once the search is cleared.
			setLayout();
		}
	}


	@Override
	public void afterTextChanged(Editable s) 
	{
		// Runs after every edit, so each keystroke rebuilds the whole list.
		EditText editText = (EditText)findViewById(R.id.search_text);
		// Stored lowercased; an empty string switches back to the grouped view.
		searchString = editText.getText().toString().toLowerCase();
		
		setLayout();
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}
	
	
	public void onBackPressed()
	{
		// Back does not cancel: like reaching the limit, it returns the current selection with
		// RESULT_OK.
		sendResultAndFinish();
	}
	
	
	public void sendResultAndFinish()
	{
		// Converted to a sized String[], matching the array form read in onCreate.
		String[] pidListArray = new String[m_selectedPids.size()];
		m_selectedPids.toArray(pidListArray);
		
		Intent result = new Intent();
		result.putExtra("selectedPids", pidListArray);

		setResult(RESULT_OK, result);		
		
		finish();
	}
}
