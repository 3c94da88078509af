/*
 * Browses dashboards from DashXL.net in pages of 25, with a search dialog for keywords, tags,
 * creator, minimum rating and sort order. getDashboards schedules a render-thread JNI request with
 * the current paging offset and filters. The results arrive in onGetDashXLDashboards, which stores
 * them and appends them to the list, clearing it first only for the first page. A "Next 25
 * Results" row advances startDashboardNum and requests the next page; tapping a dashboard copies
 * its details into the static selectedDashboard before opening DashboardDetails.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadDashboards extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Shared static holder filled in onItemClick just before DashboardDetails starts; each tap
     * overwrites its fields.
     */
    public static DashboardStruct selectedDashboard = new DashboardStruct();
    private PListAdapter listAdapter = null;
    private ListView listView = null;
    private PListItem[] cellItems = null;
    /**
     * Offset of the first dashboard in the page being requested; 0 marks a fresh search, which
     * clears the list before the results are shown.
     */
    private int startDashboardNum = 0;
    private final int dashboardsPerQuery = 25;
    private AlertDialog searchParametersDialog = null;
    private String keywords = "", tags = "", creator = "", minRating = "", sortBy = "";
    private final int DIALOG_NOT_FOUND = 1,
                      DIALOG_SEARCH = 2;
    /**
     * Spinner positions saved by Search so that onPrepareDialog can restore the selections.
     */
    int ratingPos=0;
   	int sortPos=0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_plain);
        listView = (ListView)findViewById(R.id.list);
        listAdapter = new PListAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // The default sort is the first SortByStrings entry; both the title and the view-count
        // display depend on sortBy.
        sortBy = getResources().getStringArray(R.array.SortByStrings)[0];
        getDashboards();
    }

    private void DisplayDashboards() {
    	if(startDashboardNum == 0)
    		listAdapter.Clear();

    	int i;
        for(i = 0; i < cellItems.length; ++i)
        	listAdapter.addItem(cellItems[i]);

        // A full page of 25 is taken to mean more results may follow, so a Next row is appended,
        // while a shorter page ends paging; with exactly 25 results in total the Next row still
        // appears and the next request returns an empty page.
        if(i == dashboardsPerQuery)
        	listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Next " + dashboardsPerQuery + " Results"));

        // Compares against the literal "Most Views", so that text must match the SortByStrings
        // entry exactly.
        listAdapter.UseDashboardViews(sortBy.equals("Most Views"));
        listAdapter.notifyDataSetChanged();
        if(startDashboardNum == 0 && listAdapter.getCount() != 0)
        	listView.setSelectionFromTop(0, 0);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
	 	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.download_dashboards_menu, menu);
        return true;
    }

    public boolean onSearchRequested() {
		showDialog(DIALOG_SEARCH);
		// Opens the custom search dialog in place of the system search, which the false return
		// declines to launch.
		return false;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_parameters:
            	showDialog(DIALOG_SEARCH);
                return true;
            default:
                return false;
        }
    }

    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    		case DIALOG_NOT_FOUND:
    			return new AlertDialog.Builder(DownloadDashboards.this).setMessage("Error: Dashboard not found!").create();
            case DIALOG_SEARCH:
            	searchParametersDialog = new AlertDialog.Builder(DownloadDashboards.this)
                .setView(getLayoutInflater().inflate(R.layout.dashboard_search_parameters, null)).create();
            	return searchParametersDialog;
    	}

    	return super.onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {
    		case DIALOG_NOT_FOUND:
    			break;
    		// Refills the fields from the last accepted search each time the dialog is shown, and
    		// binds the search button to this activity.
    		case DIALOG_SEARCH:
    			((EditText)dialog.findViewById(R.id.search_keyword)).setText(keywords);
    			((EditText)dialog.findViewById(R.id.search_tags)).setText(tags);
    			((EditText)dialog.findViewById(R.id.search_creator)).setText(creator);
    			((Spinner)dialog.findViewById(R.id.search_rating)).setSelection(ratingPos);
    			((Spinner)dialog.findViewById(R.id.search_sort)).setSelection(sortPos);
    			((Button)dialog.findViewById(R.id.search_button)).setOnClickListener(this);
    			break;
    		default:
    			super.onPrepareDialog(id, dialog);
    			break;
    	}
    }
    
	private void getDashboards() {
        if (MainActivity.globalMainActivity != null)
		    MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_GET_DASHXL_DASHBOARDS,
				new Object[] { new Integer(startDashboardNum), keywords, tags, creator, minRating, sortBy });
	}
    
    private void Search() {
		keywords = ((EditText)searchParametersDialog.findViewById(R.id.search_keyword)).getText().toString();
    	tags = ((EditText)searchParametersDialog.findViewById(R.id.search_tags)).getText().toString();
    	creator = ((EditText)searchParametersDialog.findViewById(R.id.search_creator)).getText().toString();
    	minRating = (String)((Spinner)searchParametersDialog.findViewById(R.id.search_rating)).getSelectedItem();
    	sortBy = (String)((Spinner)searchParametersDialog.findViewById(R.id.search_sort)).getSelectedItem();
    	ratingPos=((Spinner)searchParametersDialog.findViewById(R.id.search_rating)).getSelectedItemPosition();
    	sortPos=((Spinner)searchParametersDialog.findViewById(R.id.search_sort)).getSelectedItemPosition();
    	searchParametersDialog.dismiss();
    	startDashboardNum = 0;
    	getDashboards();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row after the current page is the "Next 25 Results" item
		if(position == startDashboardNum + dashboardsPerQuery) {
			startDashboardNum += dashboardsPerQuery;
			listAdapter.RemoveItem(position);
			getDashboards();
			return;
		}

        PListItem item = (PListItem)listAdapter.getItem(position);

        // A null item shows the not-found dialog instead of opening the details.
        if(item == null) {
	        showDialog(DIALOG_NOT_FOUND);
	        return;
        }


		selectedDashboard.fileId = item.fileId;
        selectedDashboard.author = item.dashAuthor;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        // long1 is read as epoch milliseconds and formatted as abbreviated month, day and
        // four-digit year.
        selectedDashboard.date = sdf.format(new Date(item.long1));
        selectedDashboard.size = item.dashSize;
        selectedDashboard.title = item.dashTitle;
        selectedDashboard.skinsetName = item.dashSkinsetName;        
        startActivity(new Intent(this, DashboardDetails.class));
    }
    
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                Search();
                break;
        }        
    }
    
	public void onGetDashXLDashboards(PListItem[] cellItems) {
    	this.cellItems = cellItems;
    	setTitle("DashXL.net: " + sortBy);
    	DisplayDashboards();
	}
}
