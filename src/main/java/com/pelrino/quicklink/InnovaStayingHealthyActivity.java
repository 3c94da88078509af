/*
 * Shows a vehicle health report and a subscription flow inside a WebView, rebuilding the whole
 * page as one HTML string each time the state changes. On resume it either asks for the current
 * mileage or asks the shared account client for the report. Server replies arrive in
 * innovaServerDidRespond, which stores the JSON, picks a page number in m_displayPage and calls
 * reloadWebViewData; that method renders the page through getHtml and the generate methods, then
 * rebuilds the native tab buttons. Links in the page call back through the JavaScript bridge, and
 * those methods change the page or selection state and hand rendering and server calls to a
 * Handler on the UI thread. Purchases go through an InnovaPurchase helper, and a completed
 * purchase returns through onSubscriptionAdded, which offers to attach this vehicle to the new
 * plan.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * This activity serves as the account-client delegate, the purchase-completion delegate, the
 * tab-button click listener and the JavaScript bridge object all at once, so every callback reads
 * and writes the same fields below.
 */
public class InnovaStayingHealthyActivity extends PPE_Activity
    implements InnovaAccountClient.InnovaAccountClientDelegate,
               View.OnClickListener,
               InnovaAccountClient.InnovaOnSubscriptionAddedDelegate
{
    /**
     * Starts true, so the mileage dialog also appears on the first resume when the intent carries
     * no extras; onResume clears it after showing the prompt once.
     */
    private boolean m_promptMileage = true;
    /**
     * Mileage sent with each report request as decimal text; replaced by the value the user
     * confirms in the mileage dialog.
     */
    private int     m_mileage = 0;
    /**
     * Key handed to MainActivity's vehicle setting calls to read and store the Mileage setting;
     * stays -1 when the intent has no extras.
     */
    private int     m_vehicleKey = -1;
    /**
     * Vehicle id sent with both the report request and the add-to-subscription request.
     */
    private String  m_innovaVehicleId = "";
    /**
     * Page currently rendered. It starts at 0, which matches no page constant, and the first
     * successful report reply sets it to the summary page.
     */
    private int     m_displayPage;

    /**
     * Set from IsSubscriber in each report reply; it picks the full summary over the subscribe
     * pitch and stops askUserToSubscribeToNewPlan from offering a plan.
     */
    boolean m_vehicleIsSubscribed = false;
    boolean m_userHasSubscription = false;
    /**
     * Becomes true on the first report reply with status 200 and is never reset, so until then
     * every render shows only the wait text.
     */
    boolean m_didLoadData = false;
    /**
     * Keeps JavascriptSubscribe from sending a second available-subscriptions request while one is
     * pending; the reply or the error for that request sets it back to true.
     */
    boolean m_isEnabledSubscribeButton = true;
    boolean m_isShowingStoreMessages = false;
    /**
     * Makes checkForOutstandingPurchases run once per activity instance, on the first report
     * reply.
     */
    boolean m_didCheckPurchases = false;

    /**
     * Subscriptions from the last available-subscriptions reply; it may be null, and the
     * choose-a-plan and confirm pages read it without a null check.
     */
    private JSONArray       m_subscriptionArray = null;
    /**
     * Whole report JSON from the last successful report reply; every report page reads its Data
     * object and getVehicleDescription reads its Report object.
     */
    private JSONObject      m_reportDictionary = null;
    /**
     * Plan id picked in the table or taken from a completed purchase; the empty string means
     * nothing is picked, and JavascriptShowConfirmSelection refuses to continue in that case.
     */
    private String          m_selectedPlanId = "";
    /**
     * Purchase helper, built in onCreate and finished in onDestroy.
     */
    private InnovaPurchase  m_innovaPurchase = null;
    /**
     * Created in onCreate on the main thread, so messages posted from the WebView bridge thread
     * are handled on the UI thread.
     */
    private InnovaStayingHealthyHandler m_handler = null;

    /**
     * Page numbers stored in m_displayPage, which generateContent and addButtonsToSubviewBar
     * switch on. Pages 1 to 6 have a tab button; pages 7 to 10 are reached only through links
     * inside the generated page.
     */
    final int INNOVA_DETAILS_PAGE_SUMMARY = 1;
    final int INNOVA_DETAILS_PAGE_MAINTENANCE_SERVICES = 2;
    final int INNOVA_DETAILS_PAGE_FACTORY_TSBS = 3;
    final int INNOVA_DETAILS_PAGE_FACTORY_RECALLS = 4;
    final int INNOVA_DETAILS_PAGE_NHTSA_RECALLS = 5;
    final int INNOVA_DETAILS_PAGE_PDD_REPORT = 6;
    final int INNOVA_DETAILS_PAGE_SUBSCRIPTION_OPTIONS = 7;
    final int INNOVA_DETAILS_PAGE_VEHICLE_MANAGEMENT_PLAN = 8;
    final int INNOVA_DETAILS_PAGE_CHOOSE_A_PLAN = 9;
    final int INNOVA_DETAILS_PAGE_CONFIRM_SELECTION = 10;

    /**
     * Tags set on the tab buttons. onClick maps each tag back to the page at the same position in
     * the list above, so tag 22 selects page 3.
     */
    final int TAG_BUTTON_SUMMARY = 20;
    final int TAG_BUTTON_MAINTENANCE_SERVICES = 21;
    final int TAG_BUTTON_FACTORY_TSBS = 22;
    final int TAG_BUTTON_FACTORY_RECALLS = 23;
    final int TAG_BUTTON_NHTSA_RECALLS = 24;
    final int TAG_BUTTON_PDD_REPORT = 25;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below can find the WebView.
        setContentView(R.layout.innova_staying_healthy);

        // Values come from the launching intent. If extras exist but a key is missing, getBoolean
        // and getInt give false and 0 and getString gives null.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            m_promptMileage = extras.getBoolean("promptMileage");
            m_mileage = extras.getInt("mileage");
            m_vehicleKey = extras.getInt("vehicleKey");
            m_innovaVehicleId = extras.getString("innovaVehicleId");
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // JavaScript must be on for the onClick wrappers in the page head and the bundled scripts
        // to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // The "Activity" name must match the wrapper functions written in generateHtmlHeaders.
        // Those wrappers can reach only the public methods of this class marked @JavascriptInterface.
        webView.addJavascriptInterface(this, "Activity");

        // The helper takes this activity and lives as long as it does; onDestroy calls its Finish
        // method.
        m_innovaPurchase = new InnovaPurchase(this);

        // Must be built here on the main thread so that its messages are later processed on that
        // thread.
        m_handler = new InnovaStayingHealthyHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registers this activity for onSubscriptionAdded callbacks each time the screen comes
        // forward; onPause removes the registration only when the activity is finishing.
        InnovaAccountClient.sharedInstance().setSupscriptionDelegate(this);

        // On the first resume with the prompt flag set, the report request waits for the dialog's
        // Update button. Every later resume requests the report again right away with the stored
        // mileage.
        if (m_promptMileage == true)
        {
            showUpdateMileageAlert(false);
            m_promptMileage = false;
        }
        else
        {
            callVehicleStayingHealthy();
        }
        // Renders at once. Before any report arrives this shows only the wait text, and the reply
        // handler renders again when the data is in.
        reloadWebViewData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The registrations on the shared client are removed only when the activity is going away
        // for good, so the singleton keeps no reference to a finished activity; an ordinary pause
        // leaves them in place for a reply that is still pending.
        if (isFinishing())
        {
            InnovaAccountClient.sharedInstance().setSupscriptionDelegate(null);
            InnovaAccountClient.sharedInstance().setDisplayActivity(null);
            InnovaAccountClient.sharedInstance().setDelegate(null);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (m_innovaPurchase != null)
        {
            // Releases the purchase helper created in onCreate.
            m_innovaPurchase.Finish();
        }
    }

    /**
     * Makes both tab bars visible; the report reply calls this only when IsSubscriber is true.
     */
    private void showSubviewBar()
    {
        LinearLayout subviewBar1 = (LinearLayout) findViewById(R.id.subview_bar1);
        subviewBar1.setVisibility(View.VISIBLE);

        LinearLayout subviewBar2 = (LinearLayout) findViewById(R.id.subview_bar2);
        subviewBar2.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the six tab buttons on each render, three per bar, and colours the button of the
     * current page yellow while the others stay white.
     */
    @SuppressWarnings("ResourceType")
    private void addButtonsToSubviewBar()
    {
        LinearLayout subviewBar1 = (LinearLayout) findViewById(R.id.subview_bar1);
        // Clearing first keeps each render from stacking a new set of buttons on top of the old
        // ones.
        subviewBar1.removeAllViews();

        LinearLayout subviewBar2 = (LinearLayout) findViewById(R.id.subview_bar2);
        subviewBar2.removeAllViews();

        // One params object is shared by all six buttons, and a weight of 1 on each lets the three
        // buttons in a bar split its space evenly.
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.weight = 1;

        Button summary = new Button(this);
        summary.setTextSize(12.0f);
        summary.setTag(TAG_BUTTON_SUMMARY);
        summary.setText("Summary");
        summary.setTextColor(Color.WHITE);
        summary.setBackgroundColor(Color.BLACK);
        summary.setOnClickListener(this);
        summary.setLayoutParams(buttonLayout);

        Button maintenanceServices = new Button(this);
        maintenanceServices.setTextSize(12.0f);
        maintenanceServices.setTag(TAG_BUTTON_MAINTENANCE_SERVICES);
        maintenanceServices.setText("Maintenance");
        maintenanceServices.setTextColor(Color.WHITE);
        maintenanceServices.setBackgroundColor(Color.BLACK);
        maintenanceServices.setOnClickListener(this);
        maintenanceServices.setLayoutParams(buttonLayout);

        Button factoryTsbs = new Button(this);
        factoryTsbs.setTextSize(12.0f);
        factoryTsbs.setTag(TAG_BUTTON_FACTORY_TSBS);
        factoryTsbs.setText("Factory TSBs");
        factoryTsbs.setTextColor(Color.WHITE);
        factoryTsbs.setBackgroundColor(Color.BLACK);
        factoryTsbs.setOnClickListener(this);
        factoryTsbs.setLayoutParams(buttonLayout);

        Button factoryRecalls = new Button(this);
        factoryRecalls.setTextSize(12.0f);
        factoryRecalls.setTag(TAG_BUTTON_FACTORY_RECALLS);
        factoryRecalls.setText("Factory Recalls");
        factoryRecalls.setTextColor(Color.WHITE);
        factoryRecalls.setBackgroundColor(Color.BLACK);
        factoryRecalls.setOnClickListener(this);
        factoryRecalls.setLayoutParams(buttonLayout);

        Button nhtsaRecalls = new Button(this);
        nhtsaRecalls.setTextSize(12.0f);
        nhtsaRecalls.setTag(TAG_BUTTON_NHTSA_RECALLS);
        nhtsaRecalls.setText("NHTSA Recalls");
        nhtsaRecalls.setTextColor(Color.WHITE);
        nhtsaRecalls.setBackgroundColor(Color.BLACK);
        nhtsaRecalls.setOnClickListener(this);
        nhtsaRecalls.setLayoutParams(buttonLayout);

        Button pddReport = new Button(this);
        pddReport.setTextSize(12.0f);
        pddReport.setTag(TAG_BUTTON_PDD_REPORT);
        pddReport.setText("PDD Report");
        pddReport.setTextColor(Color.WHITE);
        pddReport.setBackgroundColor(Color.BLACK);
        pddReport.setOnClickListener(this);
        pddReport.setLayoutParams(buttonLayout);

        // Add buttons to parent view

        subviewBar1.addView(summary);
        subviewBar1.addView(maintenanceServices);
        subviewBar1.addView(factoryTsbs);

        subviewBar2.addView(factoryRecalls);
        subviewBar2.addView(nhtsaRecalls);
        subviewBar2.addView(pddReport);

        // Only pages 1 to 6 have a button to highlight; on the subscription pages all six buttons
        // stay white.
        switch (m_displayPage)
        {
            case INNOVA_DETAILS_PAGE_SUMMARY:
                summary.setTextColor(Color.YELLOW);
                break;
            case INNOVA_DETAILS_PAGE_MAINTENANCE_SERVICES:
                maintenanceServices.setTextColor(Color.YELLOW);
                break;
            case INNOVA_DETAILS_PAGE_FACTORY_TSBS:
                factoryTsbs.setTextColor(Color.YELLOW);
                break;
            case INNOVA_DETAILS_PAGE_FACTORY_RECALLS:
                factoryRecalls.setTextColor(Color.YELLOW);
                break;
            case INNOVA_DETAILS_PAGE_NHTSA_RECALLS:
                nhtsaRecalls.setTextColor(Color.YELLOW);
                break;
            case INNOVA_DETAILS_PAGE_PDD_REPORT:
                pddReport.setTextColor(Color.YELLOW);
                break;
        }
    }

    private void callVehicleStayingHealthy()
    {
        // The mileage is sent as text, so 42000 goes out as "42000"; the reply arrives in
        // innovaServerDidRespond under the staying-healthy function code.
        String strMileage = "" + m_mileage;

        // The delegate and display activity are set before every request, so the reply is routed
        // here even after onPause has cleared them.
        InnovaAccountClient.sharedInstance().setDelegate(this);
        InnovaAccountClient.sharedInstance().setDisplayActivity(this);

        InnovaAccountClient.sharedInstance().callVehicleStayingHealthy(m_innovaVehicleId, strMileage);
    }

    private void callAddVehicleToSubscription()
    {
        // Callers must set m_selectedPlanId before calling this. The reply comes back under
        // function code 24 and starts a fresh report request.
        InnovaAccountClient.sharedInstance().setDelegate(this);
        InnovaAccountClient.sharedInstance().setDisplayActivity(this);

        InnovaAccountClient.sharedInstance().callVehicleAddToSubscription(m_innovaVehicleId, m_selectedPlanId);
    }

    /**
     * Builds text such as 2012 Make Model 2.0L from year, make, model and engine in
     * Report.GeneralInformation. If there is no report yet, or any of those fields is missing, it
     * falls back to the word vehicle.
     */
    private String getVehicleDescription()
    {
        String s = "vehicle";
        if (m_reportDictionary == null)
        {
            return s;
        }
        try
        {
            JSONObject generalInformation = m_reportDictionary.getJSONObject("Report").getJSONObject("GeneralInformation");

            String year = generalInformation.getString("Year");
            String make = generalInformation.getString("Make");
            String model = generalInformation.getString("Model");
            String engine = generalInformation.getString("Engine");

            s = year + " " + make + " " + model + " " + engine;
        }
        catch (JSONException e)
        {
            s = "vehicle";
        }
        return s;
    }

    /**
     * Each JSON parse failure in the render and reply code calls this, and each failing call opens
     * its own dialog.
     */
    private void showBadServerResponseMessage()
    {
        new AlertDialog.Builder(this)
            .setTitle("ERROR")
            .setMessage("The Innova server returned an invalid response. Please submit your report again.")
            .setPositiveButton(getString(R.string.ok), null)
            .create()
            .show();
    }

    /**
     * Shows the mileage entry dialog; isRetry only swaps the message after a rejected value. The
     * old mileage is the first value of the stored Mileage setting for m_vehicleKey.
     */
    private void showUpdateMileageAlert(boolean isRetry)
    {
        String oldMileage = MainActivity.GetFirstVehicleSetting(m_vehicleKey, "Mileage")[0];
        String message = "Please update this vehicle's mileage";
        if (isRetry)
        {
            message = "You must enter a value that is higher than your previous mileage";
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input_view, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.edittext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A stored value of 0 is treated as unset, so the field starts empty instead of showing 0.
        if (!oldMileage.equals("0"))
        {
            input.setText(oldMileage);
        }
        alert.setView(dialogView);

        alert.setPositiveButton("Update", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String strMileage = input.getText().toString();
                int intNewMileage = 0, intOldMileage = 0;
                // Text that does not parse, whether empty or larger than Integer.MAX_VALUE, counts
                // as 0 on either side of the comparison.
                try { intNewMileage = Integer.valueOf(strMileage); } catch (NumberFormatException e) { }
                try { intOldMileage = Integer.valueOf(oldMileage);} catch (NumberFormatException e) { }
                // Equal or higher mileage is accepted, so old 50000 with new 50000 passes. Old
                // 50000 with new 49000 reopens the dialog with the retry message. When the old
                // value is 0, any input passes, even an empty one.
                if (intOldMileage <= intNewMileage)
                {
                    m_mileage = intNewMileage;
                    // The typed text is stored as entered, and the report is then requested with
                    // the new mileage.
                    MainActivity.SetVehicleSetting(m_vehicleKey, "Mileage", "", strMileage);
                    callVehicleStayingHealthy();
                }
                else
                {
                    showUpdateMileageAlert(true);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancel closes the screen, because on the first resume the report request depends
                // on this dialog.
                InnovaStayingHealthyActivity.this.finish();
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Dismissing the dialog with back also closes the screen, the same as Cancel.
                InnovaStayingHealthyActivity.this.finish();
            }
        });

        alert.show();
    }

    /**
     * Renders the current state by loading the built page and then rebuilding the tab buttons for
     * m_displayPage. It must run on the UI thread, which is why bridge methods post to m_handler
     * instead of calling it.
     */
    private void reloadWebViewData()
    {
        String htmlString = getHtml();

        WebView webView = (WebView) findViewById(R.id.webview);
        // This base location lets the relative css and js paths in the head load from the bundled
        // InnovaDiagPage asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/InnovaDiagPage/", htmlString, "text/html", "utf-8", null);

        addButtonsToSubviewBar();
    }

    private String getHtml()
    {
        // Joins the page in document order: head, body open, page content, body close, html close.
        String htmlString = "";

        htmlString += generateHtmlHeaders();
        htmlString += generateHtmlBody();
        htmlString += generateContent();
        htmlString += generateHtmlBodyEnd();
        htmlString += generateHtmlEnd();

        return htmlString;
    }

    /**
     * Removes the default body margin and padding so the content reaches the edges of the WebView.
     */
    private static final String STYLE_BODY = "<style>body { margin: 0px; padding: 0px }</style>";
    /**
     * Style for elements with the class button; it is added to the head of every page.
     */
    private static final String STYLE_BUTTON_STRING = "" +
        "<style>" +
        ".button {" +
        "-moz-box-shadow:inset 0px 1px 0px 0px #f29c93;" +
        "-webkit-box-shadow:inset 0px 1px 0px 0px #f29c93;" +
        "box-shadow:inset 0px 1px 0px 0px #f29c93;" +
        "background-color:#fe1a00;" +
        "-moz-border-radius:6px;" +
        "-webkit-border-radius:6px;border-radius:6px;" +
        "border:1px solid #d83526;" +
        "display:inline-block;" +
        "color:#ffffff;" +
        "font-size:15px;" +
        "font-weight:normal;" +
        "padding:6px 24px;" +
        "text-decoration:none;" +
        "text-shadow:1px 1px 0px #b23e35;" +
        "}" +
        ".button:hover {" +
        "background-color:#ce0100;" +
        "text-decoration:none" +
        "}" +
        ".button:active {" +
        "position:relative;top:1px;" +
        "}" +
        "</style>";

    private String generateHtmlHeaders()
    {
        // The head holds the charset, viewport and bundled stylesheet, then the bridge wrappers,
        // the optional row-selection script, jQuery, Bootstrap and ui.engine.js, and finally the
        // inline styles.
        String strHtml = "<html><head>";
        strHtml += "<meta charset=\"utf-8\">";
        strHtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
        strHtml += "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/quicklink.ui.min.css\">";

        strHtml += "<script type=\"text/javascript\">";
        // Each global function forwards to the bridge method of the same name on the Activity
        // object, so the onClick attributes in the generated markup can call plain global
        // functions.
        strHtml += "function JavascriptChooseAPlan(){ Activity.JavascriptChooseAPlan(); }";
        strHtml += "function JavascriptSubscribe(){ Activity.JavascriptSubscribe(); }";
        strHtml += "function JavascriptRowPicked(subscriptionId){ Activity.JavascriptRowPicked(subscriptionId); }";
        strHtml += "function JavascriptDisplayReport(){ Activity.JavascriptDisplayReport(); }";
        strHtml += "function JavascriptVehicleManagementPlan(){ Activity.JavascriptVehicleManagementPlan(); }";
        strHtml += "function JavascriptShowConfirmSelection(){ Activity.JavascriptShowConfirmSelection(); }";
        strHtml += "function JavascriptSubscriptionOptions(){ Activity.JavascriptSubscriptionOptions(); }";
        strHtml += "function JavascriptConfirmSubscription(){ Activity.JavascriptConfirmSubscription(); }";
        strHtml += "function JavascriptBuyVM1(){ Activity.JavascriptBuyVM1(); }";
        strHtml += "function JavascriptBuyVM2(){ Activity.JavascriptBuyVM2(); }";
        strHtml += "function JavascriptBuyVM3(){ Activity.JavascriptBuyVM3(); }";
        strHtml += "</script>";
        // Adds nothing until a subscription list has loaded.
        strHtml += generateRowSelectedJavascript();
        strHtml += "<script src=\"js/jquery-2.0.3.min.js\"></script>";
        strHtml += "<script src=\"js/bootstrap.min.js\"></script>";
        strHtml += "<script src=\"js/ui.engine.js\"></script>";
        strHtml += "<style>table { font-size: 80%; }</style>";
        strHtml += STYLE_BODY;
        strHtml += STYLE_BUTTON_STRING;
        strHtml += "</head>";

        return strHtml;
    }

    // Generates the javascript that is called when the check-box on a subscription is checked.
    private String generateRowSelectedJavascript()
    {
        String strHtml = "";
        if (m_subscriptionArray != null)
        {
            strHtml += "<script type=\"text/javascript\">";

            strHtml += "function rowSelected(row, subscriptionId)";
            strHtml += "{";
            // The loop bound is fixed to the array length when the page is built, and the checkbox
            // ids are the array indexes that generateChooseAPlan assigns. Rows for plans other
            // than type 2 have no checkbox, so a missing id is skipped. For example, with a type 1
            // plan at index 0 and a type 2 plan at index 1, only checkbox1 exists.
            strHtml += "for (var i=0; i<" + m_subscriptionArray.length() + "; i++)";
            strHtml += "{";
            strHtml += "var checkb = document.getElementById('checkbox' + i);";
            strHtml += "if (checkb == null) continue;";
            // Leaves only the clicked row checked, so the boxes behave like a single-choice list,
            // and then passes the id to Java.
            strHtml += "checkb.checked = i == row;";
            strHtml += "}";
            strHtml += "JavascriptRowPicked(subscriptionId);";
            strHtml += "}";

            strHtml += "</script>";
        }
        return strHtml;
    }

    private String generateContent()
    {
        // Before the first report arrives every page shows the wait text, whatever m_displayPage
        // holds.
        String strHtml = "";

        if (m_didLoadData)
        {
            switch (m_displayPage)
            {
            case INNOVA_DETAILS_PAGE_SUMMARY:
                // Subscribers see counts taken from the full report; everyone else sees the
                // server's counts and a subscribe button.
                if (m_vehicleIsSubscribed)
                    strHtml += generateSummary();
                else
                    strHtml += generateStayingHealthyNotSubscribed();
                break;
            case INNOVA_DETAILS_PAGE_MAINTENANCE_SERVICES:
                strHtml += generateMaintenanceServices();
                break;
            case INNOVA_DETAILS_PAGE_FACTORY_TSBS:
                strHtml += generateFactoryTSBs();
                break;
            case INNOVA_DETAILS_PAGE_FACTORY_RECALLS:
                strHtml += generateFactoryRecalls();
                break;
            case INNOVA_DETAILS_PAGE_NHTSA_RECALLS:
                strHtml += generateNHTSARecalls();
                break;
            case INNOVA_DETAILS_PAGE_PDD_REPORT:
                strHtml += generatePDDReport();
                break;
            case INNOVA_DETAILS_PAGE_SUBSCRIPTION_OPTIONS:
                strHtml += generateSubscriptionOptions();
                break;
            case INNOVA_DETAILS_PAGE_VEHICLE_MANAGEMENT_PLAN:
                strHtml += generateVehicleManagementPlan();
                break;
            case INNOVA_DETAILS_PAGE_CHOOSE_A_PLAN:
                strHtml += generateChooseAPlan();
                break;
            case INNOVA_DETAILS_PAGE_CONFIRM_SELECTION:
                strHtml += generateConfirmSelection();
                break;
            }
        }
        else
        {
           strHtml += "Please wait...";
        }
        return strHtml;
    }

    private String generateSubscriptionOptions()
    {
        // Menu shown when a management plan with a free vehicle slot exists. It offers to pick
        // that plan, to buy a new one, or to go back to the summary.
        String strHtml = "";
        strHtml += "<section>";
        strHtml += "<center>";
        strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
        strHtml += "Subscription Options";
        strHtml += "</h2>";
        strHtml += "<br><br>";
        strHtml += "<a href=\"#\" type=\"button\" onClick=\"JavascriptChooseAPlan()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Subscribe to existing plan</a><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptVehicleManagementPlan()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Buy new plan</a><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptDisplayReport()\">Back</a><br><br>";
        strHtml += "</center>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateVehicleManagementPlan()
    {
        // Purchase page with three fixed buy links, each tied to one of the JavascriptBuyVM
        // methods and its product id.
        String strHtml = "";
        strHtml += "<section>";
        strHtml += "<center>";
        strHtml += "<h3 class=\"text-center\" role=\"heading\">";
        strHtml += "QuickLink Has the Plan<br>That's Right For You!";
        strHtml += "</h3>";
        strHtml += "<b class=\"text-center\">Manage. Repair. Save.</b>";
        strHtml += "<h3 class=\"text-center\">Vehicle Management Plan</h3>";
        strHtml += "<p>WITH THIS PLAN YOU'LL RECEIVE EVERYTHING THE VEHICLE REPAIR PLAN OFFERS WITH ADDITIONAL INFORMATION LIKE:</p>";
        strHtml += "<ul class=\"text-left\">";
        strHtml += "<li>SCHEDULED AND RECOMMENDED MAINTENANCE INTERVALS</li>";
        strHtml += "<li>PREDICTED REPAIRS</li>";
        strHtml += "<li>VEHICLE HISTORY</li>";
        strHtml += "<li>AND MORE...</li>";
        strHtml += "</ul>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptBuyVM1()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">ONE VEHICLE FOR ONE YEAR - $29.99</a><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptBuyVM2()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">FIVE VEHICLES FOR ONE YEAR - $49.99</a><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptBuyVM3()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">TEN VEHICLES FOR ONE YEAR - $54.99</a><br>";
        strHtml += "<br><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptSubscriptionOptions()\">Back</a>";
        strHtml += "</center>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateChooseAPlan()
    {
        // Table of the loaded subscriptions with one checkbox per management plan; Continue leads
        // to confirmation only once a plan has been picked.
        String strHtml = "";
        strHtml += "<section>";
        strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
        strHtml += "Choose A Plan";
        strHtml += "</h2>";
        strHtml += "<div>";
        strHtml += "<table class=\"table table-striped table-bordered\">";
        strHtml += "<thead>";
        strHtml += "<tr>";
        strHtml += "<th scope=\"col\">Plan</th>";
        strHtml += "<th scope=\"col\">Active</th>";
        strHtml += "<th scope=\"col\">Availability</th>";
        strHtml += "<th scope=\"col\">Expiration</th>";
        strHtml += "<th scope=\"col\">&#x2713;</th>";
        strHtml += "</tr>";
        strHtml += "</thead>";
        strHtml += "<tbody>";

        int rowNumber = 0;
        // Reads m_subscriptionArray without a null check. The page is reached from the options
        // page or the confirmation page, and both appear only after a non-null list has arrived.
        for (int i=0; i<m_subscriptionArray.length(); i++)
        {
            try
            {
                JSONObject subscription = m_subscriptionArray.getJSONObject(i);
                // rowNumber advances for every entry, including one that renders as nothing, so
                // the checkbox ids stay equal to the array indexes.
                strHtml += generateSubscriptionTableRow(subscription, true, rowNumber++);
            }
            catch (JSONException e)
            {
                // One malformed entry throws away the whole table and leaves the page body empty.
                showBadServerResponseMessage();
                strHtml = "";
                return strHtml;
            }
        }
        strHtml += "</tbody>";
        strHtml += "</table>";
        strHtml += "</div>";
        strHtml += "<center>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptShowConfirmSelection()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Continue</a><br>";
        strHtml += "<a href=\"#\" onClick=\"JavascriptSubscriptionOptions()\">Back</a>";
        strHtml += "</center>";
        strHtml += "</section>";

        return strHtml;
    }

    private String generateSubscriptionTableRow(JSONObject subscription, boolean isSelectable, int rowNumber)
    {
        // Renders one table row, and isSelectable adds the click handler and the checkbox column.
        // If any of the seven fields is missing, the error dialog appears and the row is empty.
        String strHtml="";
        String subscriptionPlanId;
        int planType;
        String startDate;
        int allowedVehicleCount;
        JSONArray addedVehicles;
        String expirationDate;
        int durationDays;
        try
        {
            subscriptionPlanId = subscription.getString("SubscriptionPlanId");
            planType = subscription.getInt("Type");
            startDate  = subscription.getString("StartDate");
            allowedVehicleCount = subscription.getInt("AllowedVehicleCount");
            addedVehicles = subscription.getJSONArray("AddedVehicles");
            expirationDate = subscription.getString("EndDate");
            durationDays = subscription.getInt("DurationDays");

            if (planType != 2) // Only management plans (type 2) are listed.
                return "";
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strActive, strForChecked;
        // A plan counts as active once its StartDate is not empty.
        if (startDate.equals("")) strActive = "NO"; else strActive = "YES";
        if (isSelectable)
        {
            // The id is first made into a quoted JavaScript string literal, then HTML-encoded for
            // the attribute. The browser decodes the entities before it runs the handler. For
            // example, abc becomes "abc" and then &quot;abc&quot;.
            strHtml += "<tr onclick=\"rowSelected(" + rowNumber + ", " + TextUtils.htmlEncode(JSONObject.quote(subscriptionPlanId)) + ");\" >";
        }
        else
        {
            strHtml += "<tr>";
        }

        strHtml += "<td>";
        strHtml += (planType == 1) ? "Repair" : "Management";
        strHtml += "</td>";

        strHtml += "<td>";
        strHtml += strActive;
        strHtml += "</td>";

        strHtml += "<td>";
        // Shows free slots over total: an AllowedVehicleCount of 5 with 2 added vehicles gives 3
        // of 5.
        strHtml += (allowedVehicleCount - addedVehicles.length());
        strHtml += " of ";
        strHtml += allowedVehicleCount;
        strHtml += "</td>";

        strHtml += "<td>";
        // An active plan shows its end date. An inactive plan shows how long it lasts once
        // started: 365 days gives the one-year text, 31 gives the one-month text, and 90 gives 90
        // Days Once Active.
        if (strActive.equals("YES"))
            strHtml += TextUtils.htmlEncode(expirationDate);
        else if (durationDays == 365)
            strHtml += "1 Year Once Active";
        else if (durationDays == 31)
            strHtml += "1 Month Once Active";
        else
            strHtml += "" + durationDays + " Days Once Active";
        strHtml += "</td>";

        if (isSelectable)
        {
            strForChecked = "";
            // Re-checks the box of the plan already picked, so coming back from the confirmation
            // page keeps the choice visible.
            if (subscriptionPlanId.equals(m_selectedPlanId))
                strForChecked = " checked";
            strHtml += "<td>";
            // The checkbox id uses the same row number that rowSelected loops over, and the id is
            // passed in the same quoted and encoded form as on the row.
            strHtml += "<input type=\"checkbox\" id=\"checkbox" + rowNumber + "\" onclick=\"rowSelected(" + rowNumber + ", " + TextUtils.htmlEncode(JSONObject.quote(subscriptionPlanId)) + ")\"" + strForChecked + " />";
            strHtml += "</td>";
        }
        strHtml += "</tr>";

        return strHtml;
    }

    private String generateConfirmSelection()
    {
        String strHtml = "";
        JSONObject selectedSubscription = null;
        // Finds the picked plan by id with a linear scan; if ids repeat, the last match wins.
        for (int i=0; i<m_subscriptionArray.length(); i++)
        {
            JSONObject subscription;
            String tempPlanId;
            try
            {
                subscription = m_subscriptionArray.getJSONObject(i);
                tempPlanId = subscription.getString("SubscriptionPlanId");
            }
            catch (JSONException e)
            {
                showBadServerResponseMessage();
                return "";
            }

            if (m_selectedPlanId.equals(tempPlanId))
            {
                selectedSubscription = subscription;
            }
        }

        // If no entry matches the picked id, the page shows only an error text, with no links.
        if (selectedSubscription == null)
        {
            strHtml = "Error: Subscription not found";
        }
        else
        {
            strHtml += "<section>";
            strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
            strHtml += "Confirm Selection";
            strHtml += "</h2>";
            strHtml += "<div>";
            strHtml += "<table class=\"table table-striped table-bordered\">";
            strHtml += "<thead>";
            strHtml += "<tr>";
            strHtml += "<th scope=\"col\">Plan</th>";
            strHtml += "<th scope=\"col\">Active</th>";
            strHtml += "<th scope=\"col\">Availability</th>";
            strHtml += "<th scope=\"col\">Expiration</th>";
            strHtml += "</tr>";
            strHtml += "</thead>";
            strHtml += "<tbody>";
            // Rendered without the checkbox and with row number 0, because there is nothing to
            // pick on this page.
            strHtml += generateSubscriptionTableRow(selectedSubscription, false, 0);
            strHtml += "</tbody>";
            strHtml += "</table>";
            strHtml += "</div>";
            strHtml += "<center>";
            // OK posts the add-to-subscription call through the handler, and Back returns to the
            // plan table.
            strHtml += "<a href=\"#\" onClick=\"JavascriptConfirmSubscription()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">OK</a><br>";
            strHtml += "<a href=\"#\" onClick=\"JavascriptChooseAPlan()\">Back</a>";
            strHtml += "</center>";
            strHtml += "</section>";
        }

        return strHtml;
    }

    private String generateSummaryDetails(
        String vehicleImageUrl,
        int numMaintenance,
        int numFactoryTsb,
        int numFactoryRecall,
        int numNHTSARecall,
        int numPDD)
    {
        String strHtml = "";
        // The image is skipped when the URL is null or is the text null.
        if (vehicleImageUrl != null && !vehicleImageUrl.equals("null"))
        {
            strHtml += "<img style=\"width:100%\" src=\"";
            // The URL is entity-encoded so that quotes inside it cannot end the src attribute.
            strHtml += TextUtils.htmlEncode(vehicleImageUrl);
            strHtml += "\" /><br />";
        }
        // The counts table is the same for both summary variants; only the source of the numbers
        // differs between callers.
        strHtml += "<div>";
        strHtml += "<table class=\"table table-striped table-bordered\">";
        strHtml += "<tbody>";
        strHtml += "<tr>";
        strHtml += "<td># Maintenance items due</td>";
        strHtml += "<td>";
        strHtml += numMaintenance;
        strHtml += "</td>";
        strHtml += "</tr>";
        strHtml += "<tr>";
        strHtml += "<td># Available factory TSBs</td>";
        strHtml += "<td>";
        strHtml += numFactoryTsb;
        strHtml += "</td>";
        strHtml += "</tr>";
        strHtml += "<tr>";
        strHtml += "<td># Available factory recalls</td>";
        strHtml += "<td>";
        strHtml += numFactoryRecall;
        strHtml += "</td>";
        strHtml += "</tr>";
        strHtml += "<tr>";
        strHtml += "<td># Available NHTSA recalls</td>";
        strHtml += "<td>";
        strHtml += numNHTSARecall;
        strHtml += "</td>";
        strHtml += "</tr>";
        strHtml += "<tr>";
        strHtml += "<td># PDD reported</td>";
        strHtml += "<td>";
        strHtml += numPDD;
        strHtml += "</td>";
        strHtml += "</tr>";
        strHtml += "</tbody>";
        strHtml += "</table>";
        strHtml += "</div>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateStayingHealthyNotSubscribed()
    {
        String vehicleImageUrl;
        int numMaintenance, numFactoryTsb, numFactoryRecall, numNHTSARecall, numPDD;
        try
        {
            // For a vehicle without a subscription, the counts come from the Number fields of Data
            // and the image from VehicleImageUrl. If any field is missing, the error dialog
            // appears and the page is empty.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            vehicleImageUrl = dataDictionary.getString("VehicleImageUrl");
            numMaintenance = dataDictionary.getInt("NumberOfScheduledMaintenance");
            numFactoryTsb = dataDictionary.getInt("NumberOfFactoryTsb");
            numFactoryRecall = dataDictionary.getInt("NumberOfFactoryRecall");
            numNHTSARecall = dataDictionary.getInt("NumberOfNHTSARecall");
            numPDD = dataDictionary.getInt("NumberOfPDDReported");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "<section class=\"panel-heading\">";
        strHtml += generateSummaryDetails(vehicleImageUrl, numMaintenance, numFactoryTsb, numFactoryRecall, numNHTSARecall, numPDD);
        strHtml += "<p>";
        // The button starts the available-subscriptions request, and its reply picks either the
        // options page or the purchase page.
        strHtml += "<button type=\"button\" onClick=\"JavascriptSubscribe()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">SUBSCRIBE THIS VEHICLE</button>";
        strHtml += "</p>";
        strHtml += "</section>";
        return strHtml;
    }

    /**
     * Amounts arrive as whole dollars, so 45 shows as "$45.00". String.format uses the US
     * locale, so the decimal separator is always a period.
     */
    private String getCurrencyStringUSD(int moneyNumber)
    {
        return "$" + String.format(Locale.US, "%.2f", (float)moneyNumber);
    }

    private String generateSummary()
    {
        String VehiclePhoto;
        JSONArray MaintenanceServices, FactoryTSBs, NHTSARecalls, PDDReport, FactoryRecallsData;
        try
        {
            // For a subscriber, the image comes from VehiclePhoto, and all five detail collections
            // must be present before anything is rendered.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            VehiclePhoto = dataDictionary.getString("VehiclePhoto");
            MaintenanceServices = dataDictionary.getJSONArray("MaintenanceServices");
            FactoryTSBs = dataDictionary.getJSONArray("FactoryTSBs");
            JSONObject FactoryRecalls = dataDictionary.getJSONObject("FactoryRecalls");
            NHTSARecalls = dataDictionary.getJSONArray("NHTSARecalls");
            PDDReport = dataDictionary.getJSONArray("PDDReport");

            FactoryRecallsData = FactoryRecalls.getJSONArray("Data");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        // Each count is the length of a detail array, so three entries in MaintenanceServices
        // shows 3 items due; factory recalls are counted from FactoryRecalls.Data.
        int numMaintenance = MaintenanceServices.length();
        int numFactoryTsb = FactoryTSBs.length();
        int numFactoryRecall = FactoryRecallsData.length();
        int numNHTSARecall = NHTSARecalls.length();
        int numPDD = PDDReport.length();

        String strHtml = "<section class=\"panel-heading\">";
        strHtml += generateSummaryDetails(VehiclePhoto, numMaintenance, numFactoryTsb, numFactoryRecall, numNHTSARecall, numPDD);
        strHtml += "</section>";

        return strHtml;
    }

    private String generateMaintenanceServices()
    {
        JSONArray MaintenanceServices;
        try
        {
            // Maintenance page: one collapsible panel per item, with all six fields required.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            MaintenanceServices = dataDictionary.getJSONArray("MaintenanceServices");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "";
        strHtml += "<section id=\"ui-content\">";

        // An empty list gives a single message instead of panels.
        if (MaintenanceServices.length() == 0)
        {
            strHtml += "<div class=\"call-to-action col-sm-12 text-center\">";
            strHtml += "<p>There are no maintenance services due.</p>";
            strHtml += "</div>";
        }
        else
        {
            for (int i=0; i<MaintenanceServices.length(); i++)
            {
                int NextMileage, Labor, Parts, Additional, Total;
                String RecomendedService;
                try
                {
                    JSONObject MaintenanceServiceX = MaintenanceServices.getJSONObject(i);
                    NextMileage = MaintenanceServiceX.getInt("NextMileage");
                    RecomendedService = MaintenanceServiceX.getString("RecomendedService");
                    Labor = MaintenanceServiceX.getInt("Labor");
                    Parts = MaintenanceServiceX.getInt("Parts");
                    Additional = MaintenanceServiceX.getInt("Additional");
                    Total = MaintenanceServiceX.getInt("Total");

                }
                catch (JSONException e)
                {
                    // One malformed item blanks the whole page, including items already built, and
                    // shows the error dialog.
                    showBadServerResponseMessage();
                    return "";
                }

                strHtml += "<div id=\"accordion\" class=\"panel-group\">";
                strHtml += "<article class=\"panel panel-default\">";
                strHtml += "<section class=\"panel-heading\">";
                strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
                strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
                // The link's href and the panel id share the index i, for example
                // maintenance0-panel, which is how the Bootstrap collapse toggle finds the panel
                // to open.
                strHtml += "<a data-toggle=\"collapse\" data-parent=\"#maintenance" + i + "-panel\" href=\"#maintenance" + i + "-panel\">" + TextUtils.htmlEncode(RecomendedService) + "</a>";
                strHtml += "</h2>";
                strHtml += "</section>";
                // Panels start collapsed and open when their heading is tapped.
                strHtml += "<section id=\"maintenance" + i + "-panel\" class=\"panel-collapse collapse\">";
                strHtml += "<section class=\"panel-body\">";
                strHtml += "<table class=\"table table-striped table-bordered\">";
                strHtml += "<tbody>";
                strHtml += "<tr>";
                strHtml += "<td>Next Mileage</td>";
                strHtml += "<td>";
                strHtml += NextMileage;
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Labor</td>";
                strHtml += "</td>";
                strHtml += "<td>";
                // Money values are whole-dollar ints, so 120 shows as $120.00.
                strHtml += getCurrencyStringUSD(Labor);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Parts</td>";
                strHtml += "<td>";
                strHtml += getCurrencyStringUSD(Parts);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Additional</td>";
                strHtml += "<td>";
                strHtml += getCurrencyStringUSD(Additional);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Total</td>";
                strHtml += "<td>";
                strHtml += getCurrencyStringUSD(Total);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "</tbody>";
                strHtml += "</table>";
                strHtml += "</section>";
                strHtml += "</section>";
                strHtml += "</article>";
                strHtml += "</div>";
            }
        }
        strHtml += "<p>More information provided @ www.vendor.example</p>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateFactoryTSBs()
    {
        JSONArray FactoryTSBs;
        try
        {
            // TSB page: the entries are grouped by category, with one collapsible panel per
            // category that lists the category's Data items.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            FactoryTSBs = dataDictionary.getJSONArray("FactoryTSBs");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "<section id=\"ui-content\">";

        if (FactoryTSBs.length() == 0)
        {
            strHtml += "<div class=\"call-to-action col-sm-12 text-center\">";
            strHtml += "<p>There are no factory TSBs.</p>";
            strHtml += "</div>";
        }
        else
        {
            for (int i=0; i<FactoryTSBs.length(); i++)
            {
                int TsbCount;
                String CategoryName;
                JSONArray Data;
                try
                {
                    JSONObject FactoryTSBX = FactoryTSBs.getJSONObject(i);
                    // The result is not used; the call only makes a missing CategoryId count as a
                    // bad response.
                    FactoryTSBX.getInt("CategoryId");
                    CategoryName = FactoryTSBX.getString("CategoryName");
                    TsbCount = FactoryTSBX.getInt("TsbCount");
                    Data = FactoryTSBX.getJSONArray("Data");
                }
                catch (JSONException e)
                {
                    showBadServerResponseMessage();
                    return "";
                }

                strHtml += "<div id=\"accordion\" class=\"panel-group\">";
                strHtml += "<article class=\"panel panel-default\">";
                strHtml += "<section class=\"panel-heading\">";
                strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
                strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
                strHtml += "<a data-toggle=\"collapse\" data-parent=\"#factorytsb" + i + "-panel\" href=\"#factorytsb" + i + "-panel\">";
                // The heading shows the category name and TsbCount, for example Brakes (4 total).
                // That number is the server's field, not the length of Data.
                strHtml += TextUtils.htmlEncode(CategoryName) + " (" + TsbCount + " total)";
                strHtml += "</a>";
                strHtml += "</h2>";
                strHtml += "</section>";
                strHtml += "<section id=\"factorytsb" + i + "-panel\" class=\"panel-collapse collapse\">";
                strHtml += "<section class=\"panel-body\">";
                strHtml += "<table class=\"table table-striped table-bordered\">";
                strHtml += "<tbody>";
                strHtml += "<tr>";
                strHtml += "<td>";
                strHtml += "Tsb Count";
                strHtml += "</td>";
                strHtml += "<td>";
                strHtml += TsbCount;
                strHtml += "</td>";
                strHtml += "</tr>";

                // Each TSB in the category adds a spacer row, its description, a file link and
                // three labelled rows.
                for (int j=0; j<Data.length(); j++)
                {
                    String ShortDescription, FileUrl, IssueDate, OEMNumber, TsbCategoryIDs;
                    try
                    {
                        JSONObject DataDictionaryX = Data.getJSONObject(j);
                        ShortDescription = DataDictionaryX.getString("ShortDescription");
                        FileUrl = DataDictionaryX.getString("FileUrl");
                        IssueDate = DataDictionaryX.getString("IssueDate");
                        OEMNumber = DataDictionaryX.getString("OEMNumber");
                        TsbCategoryIDs = DataDictionaryX.getString("TsbCategoryIDs");
                        // The result is not used; a missing TsbCategories array still fails the
                        // whole page.
                        DataDictionaryX.getJSONArray("TsbCategories");
                    }
                    catch (JSONException e)
                    {
                        showBadServerResponseMessage();
                        return "";
                    }

                    strHtml += "<tr><td colspan=\"2\">&nbsp;</td>";
                    strHtml += "<tr>";
                    strHtml += "<td colspan=\"2\">";
                    strHtml += TextUtils.htmlEncode(ShortDescription);
                    strHtml += "</td>";
                    strHtml += "</tr>";
                    strHtml += "<tr>";
                    strHtml += "<td colspan=\"2\">";
                    strHtml += "<a href=\"";
                    // Encoded so that the URL text stays inside the href attribute.
                    strHtml += TextUtils.htmlEncode(FileUrl);
                    strHtml += "\">Link to file</a>";
                    strHtml += "</td>";
                    strHtml += "</tr>";
                    strHtml += "<tr>";
                    strHtml += "<td>";
                    strHtml += "IssueDate";
                    strHtml += "</td>";
                    strHtml += "<td>";
                    strHtml += TextUtils.htmlEncode(IssueDate);
                    strHtml += "</td>";
                    strHtml += "</tr>";
                    strHtml += "<tr>";
                    strHtml += "<td>";
                    strHtml += "OEMNumber";
                    strHtml += "</td>";
                    strHtml += "<td>";
                    strHtml += TextUtils.htmlEncode(OEMNumber);
                    strHtml += "</td>";
                    strHtml += "</tr>";
                    strHtml += "<tr>";
                    strHtml += "<td>";
                    strHtml += "TSB Category IDs";
                    strHtml += "</td>";
                    strHtml += "<td>";
                    strHtml += TextUtils.htmlEncode(TsbCategoryIDs);
                    strHtml += "</td>";
                    strHtml += "</tr>";
                }

                strHtml += "</tbody>";
                strHtml += "</table>";
                strHtml += "</section>";
                strHtml += "</section>";
                strHtml += "</article>";
                strHtml += "</div>";
            }
        }
        strHtml += "<p>More information provided @ www.vendor.example</p>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateFactoryRecalls()
    {
        JSONArray Data;
        try
        {
            // FactoryRecalls is a single object whose Data array holds the recalls; each recall
            // gets a panel headed by its issue date.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            JSONObject FactoryRecalls = dataDictionary.getJSONObject("FactoryRecalls");
            // These results are not used; the calls only make missing category fields count as a
            // bad response.
            FactoryRecalls.getInt("CategoryId");
            FactoryRecalls.getString("CategoryName");
            FactoryRecalls.getInt("TsbCount");
            Data = FactoryRecalls.getJSONArray("Data");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "<section id=\"ui-content\">";

        // An empty Data array gives a single message instead of panels.
        if (Data.length() == 0)
        {
            strHtml += "<div class=\"call-to-action col-sm-12 text-center\">";
            strHtml += "<p>There are no factory recalls.</p>";
            strHtml += "</div>";
        }
        else
        {
            for (int i=0; i<Data.length(); i++)
            {
                String ShortDescription, FileUrl, IssueDate, OEMNumber, TsbCategoryIDs;
                try
                {
                    JSONObject DataDictionaryX = Data.getJSONObject(i);
                    ShortDescription = DataDictionaryX.getString("ShortDescription");
                    FileUrl = DataDictionaryX.getString("FileUrl");
                    IssueDate = DataDictionaryX.getString("IssueDate");
                    OEMNumber = DataDictionaryX.getString("OEMNumber");
                    TsbCategoryIDs = DataDictionaryX.getString("TsbCategoryIDs");
                    // The result is not used; a missing TsbCategories array still blanks the page.
                    DataDictionaryX.getJSONArray("TsbCategories");
                }
                catch (JSONException e)
                {
                    showBadServerResponseMessage();
                    return "";
                }

                strHtml += "<div id=\"accordion\" class=\"panel-group\">";
                strHtml += "<article class=\"panel panel-default\">";
                strHtml += "<section class=\"panel-heading\">";
                strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
                strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
                strHtml += "<a data-toggle=\"collapse\" data-parent=\"#factoryrecalls" + i + "-panel\" href=\"#factoryrecalls" + i + "-panel\">";
                strHtml += TextUtils.htmlEncode(IssueDate);
                strHtml += "</a>";
                strHtml += "</h2>";
                strHtml += "</section>";
                strHtml += "<section id=\"factoryrecalls" + i + "-panel\" class=\"panel-collapse collapse\">";
                strHtml += "<section class=\"panel-body\">";
                strHtml += "<table class=\"table table-striped table-bordered\">";
                strHtml += "<tbody>";
                strHtml += "<tr><td colspan=\"2\">&nbsp;</td>";
                strHtml += "<tr>";
                strHtml += "<td colspan=\"2\">";
                strHtml += TextUtils.htmlEncode(ShortDescription);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td colspan=\"2\">";
                strHtml += "<a href=\"";
                strHtml += TextUtils.htmlEncode(FileUrl);
                strHtml += "\">Link to file</a>";
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>";
                strHtml += "OEMNumber";
                strHtml += "</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(OEMNumber);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>";
                strHtml += "TSB Category IDs";
                strHtml += "</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(TsbCategoryIDs);
                strHtml += "</td>";
                strHtml += "</tr>";

                strHtml += "</tbody>";
                strHtml += "</table>";
                strHtml += "</section>";
                strHtml += "</section>";
                strHtml += "</article>";
                strHtml += "</div>";
            }
        }
        strHtml += "<p>More information provided @ www.vendor.example</p>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateNHTSARecalls()
    {
        JSONArray NHTSARecalls;
        try
        {
            // NHTSA page: one panel per recall, headed by its recall date, with all six fields
            // required.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            NHTSARecalls = dataDictionary.getJSONArray("NHTSARecalls");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "<section id=\"ui-content\">";

        if (NHTSARecalls.length() == 0)
        {
            strHtml += "<div class=\"call-to-action col-sm-12 text-center\">";
            strHtml += "<p>There are no NHTSA recalls.</p>";
            strHtml += "</div>";
        }
        else
        {
            for (int i=0; i<NHTSARecalls.length(); i++)
            {
                int RecordNumber;
                String CampaignNumber, DefectDescription, DefectConsequence, DefectCorrectiveAction, RecallDate;
                try
                {
                    JSONObject NHTSARecallX = NHTSARecalls.getJSONObject(i);
                    RecordNumber = NHTSARecallX.getInt("RecordNumber");
                    CampaignNumber = NHTSARecallX.getString("CampaignNumber");
                    DefectDescription = NHTSARecallX.getString("DefectDescription");
                    DefectConsequence = NHTSARecallX.getString("DefectConsequence");
                    DefectCorrectiveAction = NHTSARecallX.getString("DefectCorrectiveAction");
                    RecallDate = NHTSARecallX.getString("RecallDate");
                }
                catch (JSONException e)
                {
                    showBadServerResponseMessage();
                    return "";
                }

                strHtml += "<div id=\"accordion\" class=\"panel-group\">";
                strHtml += "<article class=\"panel panel-default\">";
                strHtml += "<section class=\"panel-heading\">";
                strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
                strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
                strHtml += "<a data-toggle=\"collapse\" data-parent=\"#nhtsarecalls" + i + "-panel\" href=\"#nhtsarecalls" + i + "-panel\">" + TextUtils.htmlEncode(RecallDate) + "</a>";
                strHtml += "</h2>";
                strHtml += "</section>";
                strHtml += "<section id=\"nhtsarecalls" + i + "-panel\" class=\"panel-collapse collapse\">";
                strHtml += "<section class=\"panel-body\">";
                strHtml += "<table class=\"table table-striped table-bordered\">";
                strHtml += "<tbody>";
                strHtml += "<tr>";
                strHtml += "<td>Record Number</td>";
                strHtml += "<td>";
                // RecordNumber is read as an int, so a non-numeric value fails the whole page.
                strHtml += RecordNumber;
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Campaign Number</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(CampaignNumber);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Defect Description</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(DefectDescription);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Defect Consequence</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(DefectConsequence);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Defect Corrective Action</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(DefectCorrectiveAction);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "</tbody>";
                strHtml += "</table>";
                strHtml += "</section>";
                strHtml += "</section>";
                strHtml += "</article>";
                strHtml += "</div>";
            }
        }
        strHtml += "<p>More information provided @ www.vendor.example</p>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generatePDDReport()
    {
        JSONArray PDDReport;
        try
        {
            // PDD page: one panel per reported failure, numbered from 1 in the heading, so index 0
            // shows PDD Report 1.
            JSONObject dataDictionary = m_reportDictionary.getJSONObject("Data");
            PDDReport = dataDictionary.getJSONArray("PDDReport");
        }
        catch (JSONException e)
        {
            showBadServerResponseMessage();
            return "";
        }

        String strHtml = "<section id=\"ui-content\">";

        if (PDDReport.length() == 0)
        {
            strHtml += "<div class=\"call-to-action col-sm-12 text-center\">";
            strHtml += "<p>The report is empty.</p>";
            strHtml += "</div>";
        }
        else
        {
            for (int i=0; i<PDDReport.length(); i++)
            {
                String SystemFailure;
                int EstimatedCost;
                try
                {
                    JSONObject PDDReportX = PDDReport.getJSONObject(i);
                    SystemFailure = PDDReportX.getString("SystemFailure");
                    EstimatedCost = PDDReportX.getInt("EstimatedCost");
                    // The value is not used; a missing Priority still fails the whole page.
                    PDDReportX.getInt("Priority");
                }
                catch (JSONException e)
                {
                    showBadServerResponseMessage();
                    return "";
                }

                strHtml += "<div id=\"accordion\" class=\"panel-group\">";
                strHtml += "<article class=\"panel panel-default\">";
                strHtml += "<section class=\"panel-heading\">";
                strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
                strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
                strHtml += "<a data-toggle=\"collapse\" data-parent=\"#pddreport" + i + "-panel\" href=\"#pddreport" + i + "-panel\">PDD Report " + (i+1) + "</a>";
                strHtml += "</h2>";
                strHtml += "</section>";
                strHtml += "<section id=\"pddreport" + i + "-panel\" class=\"panel-collapse collapse\">";
                strHtml += "<section class=\"panel-body\">";
                strHtml += "<table class=\"table table-striped table-bordered\">";
                strHtml += "<tbody>";
                strHtml += "<tr>";
                strHtml += "<td>System Failure</td>";
                strHtml += "<td>";
                strHtml += TextUtils.htmlEncode(SystemFailure);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "<tr>";
                strHtml += "<td>Estimated Cost</td>";
                strHtml += "<td>";
                // The estimated cost is whole dollars, shown with two decimals.
                strHtml += getCurrencyStringUSD(EstimatedCost);
                strHtml += "</td>";
                strHtml += "</tr>";
                strHtml += "</tbody>";
                strHtml += "</table>";
                strHtml += "</section>";
                strHtml += "</section>";
                strHtml += "</article>";
                strHtml += "</div>";
            }
        }
        strHtml += "<p>More information provided @ www.vendor.example</p>";
        strHtml += "</section>";
        return strHtml;
    }

    private String generateHtmlBody()
    {
        // Opens the body with a light grey background, and getHtml places the page content right
        // after it.
        return "<body bgcolor=#d0d0d0>";
    }

    private String generateHtmlBodyEnd()
    {
        return "</body>";
    }

    private String generateHtmlEnd()
    {
        return "</html>";
    }

    private void sendBuyRequestToStoreKit(String productId)
    {
        // Passes the product id to the purchase helper. A completed purchase comes back through
        // onSubscriptionAdded, which was registered in onResume, and onActivityResult forwards
        // request code 1 to the helper.
        m_innovaPurchase.Purchase(productId);
    }

    // Javascript interface

    @JavascriptInterface
    public void JavascriptChooseAPlan()
    {
        // Bridge methods run on a WebView background thread, so they only set state and post
        // MESSAGE_UPDATE_WEB_VIEW; the handler then renders on the UI thread.
        m_displayPage = INNOVA_DETAILS_PAGE_CHOOSE_A_PLAN;
        m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_UPDATE_WEB_VIEW);
    }

    @JavascriptInterface
    public void JavascriptSubscribe()
    {
        // The request shows a busy dialog, so it starts on the UI thread, not the bridge thread
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Two taps before the reply send only one request; the flag becomes true again in
                // the function 23 reply or error.
                if (m_isEnabledSubscribeButton)
                {
                    m_isEnabledSubscribeButton = false;
                    // The routing is set before the call so that the function 23 reply reaches
                    // innovaServerDidRespond on this activity.
                    InnovaAccountClient.sharedInstance().setDelegate(InnovaStayingHealthyActivity.this);
                    InnovaAccountClient.sharedInstance().setDisplayActivity(InnovaStayingHealthyActivity.this);
                    InnovaAccountClient.sharedInstance().callVehicleAvailableSubscriptions();
                }
            }
        });
    }

    @JavascriptInterface
    public void JavascriptRowPicked(String subscriptionId)
    {
        // Called from rowSelected in the page. It only stores the id and does not re-render, since
        // the page has already updated its checkboxes.
        m_selectedPlanId = subscriptionId;
    }

    @JavascriptInterface
    public void JavascriptDisplayReport()
    {
        // Back from the options page returns to the summary, which shows the subscribe pitch again
        // for a vehicle without a subscription.
        m_displayPage = INNOVA_DETAILS_PAGE_SUMMARY;
        m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_UPDATE_WEB_VIEW);
    }

    @JavascriptInterface
    public void JavascriptVehicleManagementPlan()
    {
        // Reached from Buy new plan on the options page, and also chosen by the reply handler when
        // no plan has a free slot.
        m_displayPage = INNOVA_DETAILS_PAGE_VEHICLE_MANAGEMENT_PLAN;
        m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_UPDATE_WEB_VIEW);
    }

    @JavascriptInterface
    public void JavascriptShowConfirmSelection()
    {
        // An empty id means no row has been picked yet, so the confirmation page is refused with
        // an alert.
        if (!m_selectedPlanId.equals(""))
        {
            m_displayPage = INNOVA_DETAILS_PAGE_CONFIRM_SELECTION;
            m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_UPDATE_WEB_VIEW);
        }
        else
        {
            // The page calls this on the bridge thread, so the dialog is shown on the UI thread
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(InnovaStayingHealthyActivity.this)
                            .setTitle("Error")
                            .setMessage("You must select a subscription to continue.")
                            .setPositiveButton(getString(R.string.ok), null)
                            .create()
                            .show();
                }
            });
        }
    }

    @JavascriptInterface
    public void JavascriptSubscriptionOptions()
    {
        // Back target for both the plan table and the purchase page.
        m_displayPage = INNOVA_DETAILS_PAGE_SUBSCRIPTION_OPTIONS;
        m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_UPDATE_WEB_VIEW);
    }

    @JavascriptInterface
    public void JavascriptConfirmSubscription()
    {
        // Posted instead of called directly so that the server call starts on the UI thread, the
        // same way the Subscribe request does.
        m_handler.sendEmptyMessage(InnovaStayingHealthyHandler.MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION);
    }

    @JavascriptInterface
    public void JavascriptBuyVM1()
    {
        // Fixed product id for the first buy link; the other two buy methods differ only in the id
        // they pass.
        sendBuyRequestToStoreKit("970007");
    }

    @JavascriptInterface
    public void JavascriptBuyVM2()
    {
        sendBuyRequestToStoreKit("970008");
    }

    @JavascriptInterface
    public void JavascriptBuyVM3()
    {
        sendBuyRequestToStoreKit("970009");
    }

    // InnovaAccountClientDelegate

    @Override
    public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
    {
        // Report reply. The first one, whether it succeeded or not, also asks the purchase helper
        // to look for purchases left outstanding.
        if (function == InnovaAccountClient.INNOVA_FUNCTION_VEHICLE_STAYING_HEALTHY) // vehicle staying healthy report
        {
            if (!m_didCheckPurchases)
            {
                m_innovaPurchase.checkForOutstandingPurchases();
                m_didCheckPurchases = true;
            }

            // Any other status changes nothing, so a failed first load keeps showing the wait
            // text.
            if (status == 200) // 200 means OK
            {
                m_didLoadData = true;

                // Stored before IsSubscriber is read. If that field is missing, the error dialog
                // appears and no render follows.
                m_reportDictionary = jsonResponseObject;
                boolean isSubscriber;
                try
                {
                    isSubscriber = m_reportDictionary.getBoolean("IsSubscriber");
                }
                catch (JSONException e)
                {
                    showBadServerResponseMessage();
                    return;
                }

                if (isSubscriber)
                {
                    m_vehicleIsSubscribed = true;
                    // Only subscribers get the tab bars; for other vehicles they keep the
                    // visibility set in the layout.
                    showSubviewBar();
                }
                else
                {
                    m_vehicleIsSubscribed = false;
                }
                // A successful reply that carries IsSubscriber returns to the summary page,
                // whatever page was showing before.
                m_displayPage = INNOVA_DETAILS_PAGE_SUMMARY;
                reloadWebViewData();
            }
        }
        else if (function == 23) // available subscriptions
        {
            m_isEnabledSubscribeButton = true;
            // May be null; in that case no page changes and only the subscribe button is
            // re-enabled.
            m_subscriptionArray = jsonResponseArray;
            boolean hasAvailableSubscription = false;
            if (m_subscriptionArray != null)
            {
                for (int i=0; i<m_subscriptionArray.length(); i++)
                {
                    int allowedVehicleCount, subscriptionType;
                    JSONArray addedVehicles;
                    try
                    {
                        JSONObject subscriptionObject = m_subscriptionArray.getJSONObject(i);
                        allowedVehicleCount = subscriptionObject.getInt("AllowedVehicleCount");
                        subscriptionType = subscriptionObject.getInt("Type");
                        addedVehicles = subscriptionObject.getJSONArray("AddedVehicles");
                    }
                    catch (JSONException e)
                    {
                        // A malformed entry is skipped; the entries after it are still checked.
                        showBadServerResponseMessage();
                        continue;
                    }
                    // The first management plan with a free slot, such as 4 added of 5 allowed,
                    // opens the options page; a plan at 5 of 5 does not count.
                    if (subscriptionType == 2 && addedVehicles.length() < allowedVehicleCount)
                    {
                        m_displayPage = INNOVA_DETAILS_PAGE_SUBSCRIPTION_OPTIONS;
                        reloadWebViewData();
                        hasAvailableSubscription = true;
                        break;
                    }
                }
                // When no plan has a free slot, the user goes straight to buying a new one.
                if (!hasAvailableSubscription)
                {
                    m_displayPage = INNOVA_DETAILS_PAGE_VEHICLE_MANAGEMENT_PLAN;
                    reloadWebViewData();
                }
            }
        }
        else if (function == 24) // vehicle added to subscription
        {
            // Requests the report again so the page reflects the vehicle's new subscription.
            callVehicleStayingHealthy();
        }
    }

    @Override
    public void innovaServerDidError(int function)
    {
        // A failed available-subscriptions request only re-enables the subscribe button, and code
        // 25 shows a generic alert. Any other code, including a failed report request, changes
        // nothing here.
        if (function == 23)
        {
            m_isEnabledSubscribeButton = true;
        }
        else if (function == 25)
        {
            new AlertDialog.Builder(this)
                    .setMessage("Innova Server Error")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the tab buttons use this listener, and each carries an Integer tag set in
        // addButtonsToSubviewBar. An unknown tag keeps the current page but still re-renders.
        Integer tag = (Integer)v.getTag();
        switch (tag)
        {
            case TAG_BUTTON_SUMMARY:
                m_displayPage = INNOVA_DETAILS_PAGE_SUMMARY;
                break;
            case TAG_BUTTON_MAINTENANCE_SERVICES:
                m_displayPage = INNOVA_DETAILS_PAGE_MAINTENANCE_SERVICES;
                break;
            case TAG_BUTTON_FACTORY_TSBS:
                m_displayPage = INNOVA_DETAILS_PAGE_FACTORY_TSBS;
                break;
            case TAG_BUTTON_FACTORY_RECALLS:
                m_displayPage = INNOVA_DETAILS_PAGE_FACTORY_RECALLS;
                break;
            case TAG_BUTTON_NHTSA_RECALLS:
                m_displayPage = INNOVA_DETAILS_PAGE_NHTSA_RECALLS;
                break;
            case TAG_BUTTON_PDD_REPORT:
                m_displayPage = INNOVA_DETAILS_PAGE_PDD_REPORT;
                break;
            default:
                break;
        }
        reloadWebViewData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1 is forwarded to the purchase helper; other results are ignored here.
        if (requestCode == 1)
        {
            if (m_innovaPurchase != null)
            {
                m_innovaPurchase.onPurchaseResult(requestCode, resultCode, data);
            }
        }
    }

    private void askUserToSubscribeToNewPlan(final String subscriptionPlanId)
    {
        // Offers to attach this vehicle to a plan just bought; nothing happens when the id is null
        // or the vehicle already has a subscription.
        if (subscriptionPlanId != null && !m_vehicleIsSubscribed)
        {
            // Set before the dialog so that Yes can send it through callAddVehicleToSubscription;
            // No leaves it stored as the picked plan.
            m_selectedPlanId = subscriptionPlanId;
            String strVehicle = getVehicleDescription();
            String strMessage = "Would you like to subscribe your " + strVehicle + " to this plan?";
            new AlertDialog.Builder(this)
                .setTitle("Item Purchased")
                .setMessage(strMessage)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        callAddVehicleToSubscription();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show();
        }
    }

    @Override
    public void onSubscriptionAdded(final String subscriptionPlanId, final String purchaseToken)
    {
        // A non-empty plan id shows a confirmation whose OK leads to the offer to subscribe this
        // vehicle.
        if ((subscriptionPlanId != null) && (!subscriptionPlanId.equals("")))
        {
            new AlertDialog.Builder(this)
                .setTitle("Item Purchased")
                .setMessage("Your purchase has completed.")
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        askUserToSubscribeToNewPlan(subscriptionPlanId);
                    }
                })
                .create()
                .show();
        }

        // A non-empty token is consumed right away, without waiting for the dialog and whether or
        // not a plan id came with it.
        if ((purchaseToken != null) && (!purchaseToken.equals("")))
        {
            m_innovaPurchase.consumePurchaseToken(purchaseToken);
        }
    }

    /**
     * Runs on the main thread's looper because it is created in onCreate, turning requests from
     * the bridge into work on the UI thread. Message codes other than the two below are ignored.
     */
    private class InnovaStayingHealthyHandler extends Handler
    {
        public static final int MESSAGE_UPDATE_WEB_VIEW = 1;
        public static final int MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION = 3;

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MESSAGE_UPDATE_WEB_VIEW)
            {
                // Renders the page that the bridge method has just stored in m_displayPage.
                reloadWebViewData();
            }
            else if (msg.what == MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION)
            {
                // Sends the add request for the plan currently held in m_selectedPlanId.
                callAddVehicleToSubscription();
            }
        }
    }
}
