/*
 * Shows the PIDs currently set for data logging as a checkable list and deletes the marked ones.
 * onResume calls Layout, which rebuilds the rows from MainActivity's PID list and sets markedCount
 * back to zero. onItemClick flips a row's checked flag and keeps markedCount in step with it. The
 * footer button collects the checked row positions, removes those PIDs, rebuilds the list and then
 * schedules a data-logging restart on the render thread.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class DataLogRecordEditActivity extends PPE_Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	
	PListAdapter adapter = null;
	Button deletePidsButton = null;
	int markedCount = 0;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_one_button_footer);
		ListView listView = (ListView) this.findViewById(R.id.list);
		adapter = new PListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		deletePidsButton = (Button) this.findViewById(R.id.footer_button1);
		deletePidsButton.setOnClickListener(this);
		deletePidsButton.setText(getString(R.string.delete_pids));
	}
	
	public void onResume() {
		super.onResume();
		Layout();
	}
	
	public void Layout() {
		adapter.Clear();
		markedCount = 0;
		// The result is a pair of parallel arrays: element 0 holds the PID strings and element 1
		// holds a type per PID at the same index.
		Object[] pidList = MainActivity.DataLogging_GetPidList();
		String[] pids = (String[]) pidList[0];
		int[] pidTypes = (int[]) pidList[1];
		for( int i=0; i<pids.length; i++ ) {
			String[] pidInfo = MainActivity.GetPidRecordInfo( pids[i] );
			// A type of 1 takes the description from field 2 of the record info; any other type
			// takes it from field 7.
			String fullDescription = (pidTypes[i] == 1) ? pidInfo[2] : pidInfo[7];
			adapter.addItem( new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL_LEFTIMAGE, pidInfo[1], fullDescription, false) );
		}
		adapter.notifyDataSetChanged();
		
		SetButtonText();
	}
	
	public void SetButtonText() {
		// With 2 rows marked the label reads "Delete PIDs (2)"; with none it is "Delete PIDs " and
		// no count.
		String appendText = (markedCount == 0) ? "" : "(" + markedCount + ")";
		deletePidsButton.setText( "Delete PIDs " + appendText );
	}

	public int[] GetSelectedRows() {
		// The array is sized from markedCount, so the count must equal the number of checked rows
		// or the loop either leaves zeros at the end or overruns.
		int[] rows = new int[markedCount];
		int markedIndex = 0;
		for( int i=0; i<adapter.getCount(); i++ ) {
			PListItem eListItem = (PListItem) adapter.getItem(i);
			if( eListItem.checked )
				rows[markedIndex++] = i;
		}
		return rows;
	}

	/**
	 * Returning true consumes the long press, so it neither toggles a row nor triggers the click
	 * handler.
	 */
	@Override public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		return true;
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PListItem eListItem = (PListItem) adapter.getItem(position);
		if(eListItem.checked) { eListItem.checked = false; markedCount-=1; }
		else                  { eListItem.checked = true;  markedCount+=1; }
		adapter.notifyDataSetChanged();
		SetButtonText();
	}

	@Override public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.footer_button1) {
			int[] selectedRows = GetSelectedRows();
			// The positions are read before Layout rebuilds the list, because they index the rows
			// as they were when the user marked them.
			MainActivity.RemovePids( selectedRows );
			Layout();
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_DATALOGGING_RESTART_DATALOGGING, null );
		}
	}

}
