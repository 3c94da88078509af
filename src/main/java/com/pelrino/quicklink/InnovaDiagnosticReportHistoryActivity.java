/*
 * Shows a paged list of a vehicle's stored diagnostic reports fetched from the remote account
 * server, and opens a report's fix screen when a row is tapped. onCreate reads the VIN and vehicle
 * id from the intent extras and requests page 1. The shared InnovaAccountClient answers through
 * innovaServerDidRespond, which stores the Reports array, rebuilds the rows in layout and shows or
 * hides the Previous/Next footer in setupToolbar. Footer taps move m_pageNumber and request again,
 * while m_shownPageNumber remembers the page on screen so that a failed request can roll back.
 * Tapping a row requests that report's detail, and the detail response launches
 * InnovaDiagnosticFixActivity.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PListAdapter;
import com.telnero.DashCommand.PListItem;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnovaDiagnosticReportHistoryActivity extends PPE_Activity implements InnovaAccountClient.InnovaAccountClientDelegate, View.OnClickListener, ListView.OnItemClickListener
{
    PListAdapter m_listAdapter = null;
    /**
     * Holds the current page's report objects; row positions in m_listAdapter match its indices,
     * which onItemClick relies on.
     */
    JSONArray m_reportsArray = null;
    private String strVIN = "";
    /**
     * Page being requested; footer taps change it before the response arrives.
     */
    private int m_pageNumber = 1;
    /**
     * Last page whose response was laid out; innovaServerDidError copies it back into
     * m_pageNumber.
     */
    private int m_shownPageNumber = 1;
    /**
     * Passed on to the fix screen as an intent extra; stays null when the launching intent carried
     * no extras.
     */
    private String m_innovaVehicleId = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without extras, strVIN stays empty and the first request still goes out with it.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            setTitle(extras.getString("title"));
            strVIN = extras.getString("VIN");
            m_innovaVehicleId = extras.getString("innovaVehicleId");
        }

        setContentView(R.layout.list_with_two_button_footer);
        ListView listView = (ListView) findViewById(R.id.list);
        m_listAdapter = new PListAdapter(this);
        listView.setAdapter(m_listAdapter);
        listView.setOnItemClickListener(this);
        // footer_button1 is Previous and footer_button2 is Next; onClick tells them apart by these
        // ids.
        Button prevButton = (Button) findViewById(R.id.footer_button1);
        Button nextButton = (Button) findViewById(R.id.footer_button2);
        prevButton.setText("Previous");
        nextButton.setText("Next");
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        callGetVehicleReportList();
    }


    protected void onPause()
    {
        super.onPause();
        // Detaches from the shared client only when the activity is really closing; a plain pause
        // leaves it registered as delegate and display activity.
        if (this.isFinishing())
        {
            InnovaAccountClient.sharedInstance().setDisplayActivity(null);
            InnovaAccountClient.sharedInstance().setDelegate(null);
        }
    }


    private void layout()
    {
        // Rebuilds every row from m_reportsArray each time, one row per element, so rows from two
        // pages are never mixed.
        m_listAdapter.Clear();

        for (int x = 0; x < m_reportsArray.length(); x++)
        {
            try
            {
                JSONObject reportDetails = m_reportsArray.getJSONObject(x);
                int reportNumber = reportDetails.getInt("Number");
                int reportType = reportDetails.getInt("Type");
                String reportDate = reportDetails.getString("Date");
                String dtcType = reportDetails.getString("DtcType");

                String reportTypeString = "";
                // Type values other than 0, 1 and 2 leave the type label empty rather than failing
                // the row.
                switch (reportType)
                {
                    case 0:
                        reportTypeString = "Basic";
                        break;
                    case 1:
                        reportTypeString = "Subscriber";
                        break;
                    case 2:
                        reportTypeString = "AutoZone";
                        break;
                }
                // For example, a Number of 42 becomes the label "#42".
                String reportNumberString = "#" + reportNumber;

                m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_4LABEL, reportNumberString, reportDate, reportTypeString, dtcType));
            }
            catch (JSONException e)
            {
                // Unexpected report format from the server
                MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: The Innova server returned an invalid string when querying historic vehicle reports."});
                // Keep list positions aligned with array indices.
                m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_4LABEL, "", "", "", ""));
            }
        }
        m_listAdapter.notifyDataSetChanged();
    }


    void setToolbarHidden(boolean flag)
    {
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.footer);

        if (flag)
        {
            toolbar.setVisibility(View.GONE);
        }
        else
        {
            toolbar.setVisibility(View.VISIBLE);
        }
    }


    void setupToolbar()
    {
        // A full page is taken to be 10 reports. Page 1 with 7 reports hides the footer; page 2
        // with 10 shows both buttons; page 3 with 4 shows only Previous.
        if ((m_reportsArray.length() < 10) && (m_pageNumber == 1))
        {
            // No prev or next page reports, so hide toolbar.
            this.setToolbarHidden(true);
        }
        else
        {
            this.setToolbarHidden(false);
            Button prevButton = (Button) findViewById(R.id.footer_button1);
            Button nextButton = (Button) findViewById(R.id.footer_button2);

            if (m_pageNumber > 1)
            {
                prevButton.setVisibility(View.VISIBLE);
            }
            else
            {
                prevButton.setVisibility(View.GONE);
            }

            // Only an exactly full page offers Next, so a last page of exactly 10 still shows it,
            // and the following request returns a shorter or empty page.
            if (m_reportsArray.length() == 10)
            {
                nextButton.setVisibility(View.VISIBLE);
            }
            else
            {
                nextButton.setVisibility(View.GONE);
            }
        }
    }


    void callGetVehicleReportList()
    {
        // Re-registers before every request because other screens, such as InnovaMyGarageActivity,
        // set their own delegate on the same shared client.
        InnovaAccountClient.sharedInstance().setDisplayActivity(this);
        InnovaAccountClient.sharedInstance().setDelegate(this);
        InnovaAccountClient.sharedInstance().callGetVehicleReportList(strVIN, m_pageNumber);
    }


    void launchFixViewController(JSONObject reportDictionary)
    {
        // The report is handed over through a static setter rather than the intent, and it is set
        // before startActivity so that it is in place when the new screen starts.
        InnovaDiagnosticFixActivity.setReportDictionary(reportDictionary);

        // Start next activity
        Intent intent = new Intent(this, InnovaDiagnosticFixActivity.class);
        intent.putExtra("innovaVehicleId", m_innovaVehicleId);
        startActivity(intent);
    }


    // InnovaAccountClientDelegate
    //
    public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
    {
        // 12: vehicle report list
        if (function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST)
        {
            // A null response object leaves the list and both page numbers unchanged.
            if (jsonResponseObject != null)
            {
                try
                {
                    // Returns the list of diagnostic reports on success.
                    m_reportsArray = jsonResponseObject.getJSONArray("Reports");
                }
                catch (JSONException e)
                {
                    MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: The Innova server returned an invalid string when querying historic vehicle reports."});
                    // Cleared together with the list so that no stale rows remain.
                    m_reportsArray = null;
                    m_listAdapter.Clear();
                    m_listAdapter.notifyDataSetChanged();
                }

                if (m_reportsArray != null)
                {
                    // m_shownPageNumber is updated only here, after a parsed response, so it
                    // follows the page whose rows were last laid out.
                    m_shownPageNumber = m_pageNumber;
                    layout();
                    setupToolbar();
                }
            }
        }
        // 6: report detail
        else if (function == InnovaAccountClient.INNOVA_FUNCTION_PPE_REPORT_DETAIL)
        {
            // The detail response is passed to the fix screen as received.
            launchFixViewController(jsonResponseObject);
        }
    }


    public void innovaServerDidError(int function)
    {
        // A failed page request restores the page number of the page still shown.
        if (function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST)
        {
            // For example, while page 2 is shown, tapping Next sets m_pageNumber to 3. If that
            // request fails it goes back to 2, so the next tap asks for 3 again rather than 4.
            m_pageNumber = m_shownPageNumber;
        }
    }


    // View.OnClickListener
    //
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.footer_button1)
        {
            // The page number changes before the request is sent; innovaServerDidError undoes the
            // change on failure.
            m_pageNumber--;
            callGetVehicleReportList();
        }
        else if (v.getId() == R.id.footer_button2)
        {
            m_pageNumber++;
            callGetVehicleReportList();
        }
    }


    // ListView.OnItemClickListener
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // position indexes m_reportsArray directly, relying on layout adding exactly one row
            // per element, blank rows included.
            JSONObject reportDetails = m_reportsArray.getJSONObject(position);
            String reportId = reportDetails.getString("Id");
            if (reportId != null)
            {
                // innovaServerDidRespond handles the report-detail function by opening the fix
                // screen.
                InnovaAccountClient.sharedInstance().setDisplayActivity(this);
                InnovaAccountClient.sharedInstance().setDelegate(this);
                InnovaAccountClient.sharedInstance().callGetPPEReportDetail(reportId);
            }
        }
        catch (JSONException e)
        {
            // A malformed entry or a missing Id shows this alert, and no request is sent.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("ERROR")
                    .setMessage("Unable to generate the report details.")
                    .setPositiveButton("OK", null)
                    .create();
            dialog.show();

            MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: The Innova server returned an invalid string when querying historic vehicle reports."});
        }
    }
}
