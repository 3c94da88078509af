/*
 * Shows a vehicle diagnostic report, held as a JSON object, as HTML pages that the activity builds
 * in code and loads into a WebView, with a VideoView used instead when a related video is chosen.
 * configureReport reads the report type and the engine status and then fixes the title, the list
 * of pages the arrows cycle through and the first page shown. m_displayPage is the shared cursor:
 * the tab buttons, the arrows and the page's own JavaScript set it, and updateWebView then redraws
 * through getHtml. Bridge calls from the page arrive off the UI thread, so they only set fields
 * and post to m_handler. The same screen also runs the subscription, purchase and erase-codes
 * flows through the shared account client, the purchase helper and native calls.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnovaDiagnosticFixActivity extends PPE_Activity implements
		View.OnClickListener,
		InnovaAccountClient.InnovaAccountClientDelegate,
		InnovaAccountClient.InnovaOnSubscriptionAddedDelegate {

	/**
	 * generateGeneralInformation picks one of these three summaries by the report's EmissionStatus
	 * value: Red, Yellow or Green. Any other value leaves the summary cell empty.
	 */
	private final static String INNOVA_EMISSION_RED = "Your vehicle is NOT READY and will most likely FAIL an emissions test. In addition, your vehicle could be polluting the environment. Please have your vehicle serviced.";
	private final static String INNOVA_EMISSION_YELLOW = "Your vehicle's condition is questionable and MAY NOT PASS an emissions test. Our system has detected that not all of your vehicle's system self-tests (monitors) have successfully completed. We recommend that you continue to drive your vehicle for a few days to allow all system self-tests to properly run before taking an emissions test.";
	private final static String INNOVA_EMISSION_GREEN = "Your vehicle is READY for an emissions test. All of your vehicle's system self-tests (monitors) have successfully completed, and there are no emissions related codes detected.";

	// Report Types
	private static final int INNOVA_REPORT_TYPE_FREE_USER = 0;
	/**
	 * ReportType 1 gets the paid tab set and opens on the fix page. With ReportType 2 on a problem
	 * report, configureReport only sets the title, so m_webViewPages stays empty and the arrows
	 * leave the page as it is.
	 */
	private static final int INNOVA_REPORT_TYPE_CURRENT_HEALTH = 1;
	private static final int INNOVA_REPORT_TYPE_STAYING_HEALTHY = 2;

	// Tags for Fix Pages
	private static final int INNOVA_FIX_PAGE_DIAGNOSTIC_INFO = 1;
	/**
	 * These values are stored in m_displayPage and dispatched by getHtml. No code shown here sets
	 * m_displayPage to 5 through 11 except the tab for Related Articles, which uses 5.
	 */
	private static final int INNOVA_FIX_PAGE_FIX = 2;
	private static final int INNOVA_FIX_PAGE_FIX_SUMMARY = 3;
	private static final int INNOVA_FIX_PAGE_RELATED_ARTICLES = 5;
	private static final int INNOVA_FIX_PAGE_GENERAL_INFORMATION = 6;
	private static final int INNOVA_FIX_PAGE_ADDITIONAL_MAINTENANCE = 7;
	private static final int INNOVA_FIX_PAGE_ADDITIONAL_TSB = 8;
	private static final int INNOVA_FIX_PAGE_FACTORY_TSB = 9;
	private static final int INNOVA_FIX_PAGE_PREDICTED_REPAIRS = 10;
	private static final int INNOVA_FIX_PAGE_RECOMMENDED_MAINTENANCE = 11;
	/**
	 * This is the only page drawn in the VideoView. updateWebView takes it before it builds any
	 * HTML, so for this value the WebView is hidden and getHtml is not called.
	 */
	private static final int INNOVA_FIX_PAGE_VIDEO = 101;
	private static final int INNOVA_FIX_PAGE_ARTICLE = 100;
	private static final int INNOVA_FIX_PAGE_STAYING_HEALTHY = 102;
	// Subscribe pages
	private static final int INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS1 = 20;
	/**
	 * These pages are reached only through the subscription flow, that is, the server reply and
	 * the page's JavaScript calls. They are not in m_webViewPages, so the arrows do nothing while
	 * one of them is shown.
	 */
	private static final int INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS2 = 21;
	private static final int INNOVA_FIX_PAGE_BUY_VEHICLE_MANAGEMENT = 22;
	private static final int INNOVA_FIX_PAGE_BUY_VEHICLE_REPAIR = 23;
	private static final int INNOVA_FIX_PAGE_SUBSCRIBE_TO_EXISTING = 24;
	private static final int INNOVA_FIX_PAGE_CONFIRM_SELECTION = 25;

	// Tags for Sub-View Buttons at top
	private static final int TAG_BUTTON_FIX_SUMMARY = 20;
	/**
	 * The numbers 20 to 25 are the same as the subscription page values, but tags are compared
	 * only with view tags in onClick and pages only with m_displayPage, so the two sets never
	 * meet.
	 */
	private static final int TAG_BUTTON_DIAGNOSTIC_INFO = 21;
	private static final int TAG_BUTTON_GENERAL_INFO = 22;
	private static final int TAG_BUTTON_VERIFIED_FIX = 23;
	private static final int TAG_BUTTON_RELATED_ARTICLES = 24;
	private static final int TAG_BUTTON_STAYING_HEALTHY = 25;
	// Tags for Bottom Nav Buttons
	private static final int TAG_BUTTON_LEFT_ARROW = 30;
	/**
	 * addBottomNav puts these on the three fixed ImageButtons, and onClick routes them to the
	 * arrow and purchase handlers.
	 */
	private static final int TAG_BUTTON_RIGHT_ARROW = 31;
	private static final int TAG_BUTTON_PURCHASE_MORE = 32;

	// Body
	private static final String STYLE_BODY = "<style>body { margin: 0px; padding: 0px }</style>";
	/**
	 * Styles the .button class that generateHtmlDiagnosticInfo uses for its erase-diagnostic-data
	 * link. Every page gets it through generateHtmlHeaders.
	 */
	private final String STYLE_BUTTON_STRING = "<style>.button {-moz-box-shadow:inset 0px 1px 0px 0px #f29c93;-webkit-box-shadow:inset 0px 1px 0px 0px #f29c93;box-shadow:inset 0px 1px 0px 0px #f29c93;background-color:#fe1a00;-moz-border-radius:6px;-webkit-border-radius:6px;border-radius:6px;border:1px solid #d83526;display:inline-block;color:#ffffff;font-size:15px;font-weight:normal;padding:6px 24px;text-decoration:none;text-shadow:1px 1px 0px #b23e35;}.button:hover {background-color:#ce0100;text-decoration:none}.button:active {position:relative;top:1px;}</style>";

	/**
	 * A new dialog is made for each erase request in showBusyIndicatorForClearCodes. It is
	 * dismissed when onCodesWereCleared reports back.
	 */
	private ProgressDialog m_progressDialogClearCodes = null;

	/**
	 * Built on the UI thread in onCreate, so each message it handles runs on that thread. That is
	 * where the views may be touched.
	 */
	private InnovaDiagnosticFixHandler m_handler = null;

	/**
	 * Every generator reads from this report. It is replaced whole when the server sends a
	 * refreshed report, and refreshReport then rebuilds the tabs from it.
	 */
	private JSONObject m_reportDictionary;
	private int m_reportType;
	/**
	 * This value is cached by configureReport. getHtml, addButtonsToSubviewBar and
	 * generateHtmlDiagnosticInfo read the cached value and do not read the JSON again.
	 */
	private boolean m_isProblemReport;
	/**
	 * This comes from the launching intent and is false when the extra is missing. It is one of
	 * the two conditions for showing the purchase button and the subscribe prompts.
	 */
	private boolean m_isNewReport;
	/**
	 * Holds one of the INNOVA_FIX_PAGE values. getHtml and updateWebView turn it into content, and
	 * the arrows look it up in m_webViewPages.
	 */
	private int m_displayPage;
	/**
	 * This one index serves both the RelatedArticles array and the RelatedVideos array. Which
	 * array it refers to depends on whether viewArticle or viewVideo set it last.
	 */
	private int m_relatedArticleNum;
	/**
	 * This static slot hands the report to the next activity instance. setReportDictionary fills
	 * it before launch, and onCreate takes the report and then empties it.
	 */
	private static JSONObject s_reportDictionary;

	/**
	 * generateGeneralInformation caches this value, and launchStayingHealthy reads it again. It
	 * stays 0 if neither of them could read Mileage.
	 */
	private int m_mileage;

	/**
	 * Reads a bundled test report into m_reportDictionary. When the asset cannot be read, or its
	 * text does not parse, the method returns and the report already held stays as it was.
	 */
	public void loadJSONFromAsset() {
		// load a json file from disk
		String json = null;
		try {
			InputStream is = getAssets().open("test_diag.json");

			// The buffer gets its size from available(), and a single read fills it. The whole
			// asset is then decoded as UTF-8 text.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		// A parse failure is only printed. m_reportDictionary keeps its previous value.
		try {
			m_reportDictionary = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called with the report before this activity is started, because onCreate copies it
	 * and configureReport reads it straight away.
	 */
	public static void setReportDictionary(JSONObject reportDictionary) {
		s_reportDictionary = reportDictionary;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isNewReport defaults to false. innovaVehicleId stays null when the extra is absent, and
		// that id is sent later when the vehicle is added to a plan and when the details screen is
		// launched.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_isNewReport = extras.getBoolean("isNewReport", false);
			m_innovaVehicleId = extras.getString("innovaVehicleId");
		}

		// The layout has to be inflated first, because every findViewById call below and in
		// layout() depends on it.
		setContentView(R.layout.innova_diagnostic_fix);

		// Change color of title bar
		View titleView = getWindow().findViewById(android.R.id.title);
		((View) titleView.getParent()).setBackgroundColor(Color.RED);

		// Setup webview to use JS and receive JS calls
		WebView webview = (WebView) findViewById(R.id.webview);
		// JavaScript must be on for the wrapper functions in generateHtmlHeaders and for the
		// row-selection script to run.
		webview.getSettings().setJavaScriptEnabled(true);
		// The page can reach this object as the global Activity. Only the methods marked
		// @JavascriptInterface can be called from it, and they run on a WebView background thread
		// rather than on the UI thread.
		webview.addJavascriptInterface(this, "Activity");

		// Make sure video view is hidden
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		// The player starts hidden. updateWebView makes it visible only when the video page is
		// selected.
		videoView.setVisibility(View.GONE);
		// The media controller gives the player its play and seek controls. It is anchored to the
		// video view so that it appears over it.
		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);

		// This is the free-report default. configureReport overwrites it straight away from the
		// report.
		m_reportType = INNOVA_REPORT_TYPE_FREE_USER;

		// Load a json string statically
		m_reportDictionary = s_reportDictionary;
		// The shared slot is cleared once it has been copied, so a later instance only finds a
		// report that was set again with setReportDictionary.
		s_reportDictionary = null;
		// configureReport has to run before layout(). layout() draws m_displayPage and builds the
		// tab buttons from the report type and the problem flag that configureReport sets.
		configureReport();
		layout();
		// Bridge calls from the page use this handler, so it has to exist before the user can tap
		// anything in the loaded HTML.
		m_handler = new InnovaDiagnosticFixHandler();

		// Setup purchases
		m_innovaPurchase = new InnovaPurchase(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check runs only once per activity instance. It registers this activity for
		// subscription callbacks and starts the thread that waits for billing to be ready.
		if (!m_didCheckPurchases) {
			// Make this activity the delegate for subscription callbacks
			InnovaAccountClient.sharedInstance().setSupscriptionDelegate(this);

			// Check for outstanding SKU purchases, create object
			new CheckPurchasesThread().start();

			m_didCheckPurchases = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The delegates are cleared only when the activity is finishing. A pause for a purchase
		// screen therefore keeps this activity registered for the callbacks that follow.
		if (isFinishing()) {
			InnovaAccountClient.sharedInstance().setSupscriptionDelegate(null);
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the purchase helper that onCreate made. The null check covers the case where
		// onCreate did not get that far.
		if (m_innovaPurchase != null) {
			m_innovaPurchase.Finish();
		}
	}

	/**
	 * Sets m_reportType, m_isProblemReport, m_webViewPages, m_displayPage and the title. Three
	 * traces follow. Type 0 with status Red gives the free tabs and opens on Fix Summary. Type 1
	 * with Red gives General, Diagnostic, Verified Fix and Vehicle Details, and opens on Verified
	 * Fix. Any type with Green or Yellow gives the free tabs and opens on General Information.
	 */
	public void configureReport() {
		// Assume free user report first
		try {
			// A missing or non-numeric ReportType is treated as a free report. A debug line is
			// logged through the native call.
			m_reportType = m_reportDictionary.getInt("ReportType");
		} catch (JSONException e) {
			m_reportType = INNOVA_REPORT_TYPE_FREE_USER;
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
					new Object[] { "ERROR: The Innova server returned an invalid string when configuring the report." });
		}
		// This has to be set before the branch below, because the branch sends non-problem reports
		// down the free path whatever their type.
		m_isProblemReport = isProblemReport();
		// The list is rebuilt on each call, so that refreshReport can switch the tab order when a
		// new report has a different type.
		m_webViewPages = new ArrayList<Integer>();
		// Free reports and reports with no problem share one page list. Only the first page shown
		// differs: Fix Summary when a problem exists, and General Information otherwise.
		if ((m_reportType == INNOVA_REPORT_TYPE_FREE_USER)
				|| !m_isProblemReport) {
			m_webViewPages.add(INNOVA_FIX_PAGE_GENERAL_INFORMATION);
			m_webViewPages.add(INNOVA_FIX_PAGE_DIAGNOSTIC_INFO);
			m_webViewPages.add(INNOVA_FIX_PAGE_FIX_SUMMARY);
			m_webViewPages.add(INNOVA_FIX_PAGE_STAYING_HEALTHY);
			setTitle("Free Report");
			if (m_isProblemReport) {
				m_displayPage = INNOVA_FIX_PAGE_FIX_SUMMARY;
			} else {
				m_displayPage = INNOVA_FIX_PAGE_GENERAL_INFORMATION;
			}
		} else {
			// The paid problem report opens on the fix page. That page is in the list, so the
			// arrows can move away from it and come back.
			if (m_reportType == INNOVA_REPORT_TYPE_CURRENT_HEALTH) {
				m_displayPage = INNOVA_FIX_PAGE_FIX; // Show Verified Fix™ only
														// to start with
				m_webViewPages.add(INNOVA_FIX_PAGE_GENERAL_INFORMATION);
				m_webViewPages.add(INNOVA_FIX_PAGE_DIAGNOSTIC_INFO);
				m_webViewPages.add(INNOVA_FIX_PAGE_FIX);
				m_webViewPages.add(INNOVA_FIX_PAGE_STAYING_HEALTHY);
				setTitle("Vehicle Repair Plan");
			} else if (m_reportType == INNOVA_REPORT_TYPE_STAYING_HEALTHY) {
				// For this type only the title changes. The previous m_displayPage and the empty
				// page list stay as they are.
				setTitle("Vehicle Details");
			}
		}
	}

	/**
	 * Generators return this text in place of their markup when a required JSON field is missing
	 * or has the wrong type.
	 */
	private String getBadServerResponseMessage() {
		String badString = "The Innova server returned an invalid response. Please submit your report again.";
		return badString;
	}

	/**
	 * Redraws everything that depends on m_displayPage: the content view, the tab bar and the
	 * purchase button. It touches views, so bridge methods reach it only through m_handler or
	 * runOnUiThread.
	 */
	private void updateWebView() {
		// show webview or video view depending on page to display
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		WebView webview = (WebView) findViewById(R.id.webview);
		// setupVideo points the player at RelatedVideos[m_relatedArticleNum] and sizes it before
		// playback starts. If setupVideo fails, it only logs and the player keeps whatever source
		// it had.
		if (m_displayPage == INNOVA_FIX_PAGE_VIDEO) {
			setupVideo(videoView);
			videoView.start();
			videoView.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
		} else {
			videoView.setVisibility(View.GONE);
			// The page is built as a complete HTML string. It is loaded with the asset folder as
			// the base URL, so the relative css/, js/ and img/ paths in the markup resolve to the
			// bundled files.
			webview.setVisibility(View.VISIBLE);

			// HTML for Webview
			String htmlString = getHtml();

			// Load HTML into a WebView.
			webview.loadDataWithBaseURL("file:///android_asset/InnovaDiagPage/",
					htmlString, "text/html", "utf-8", null);
		}

		// Add buttons at top of webview
		addButtonsToSubviewBar();

		// The purchase button is hidden on the Vehicle Details page. Elsewhere it shows only for
		// new free reports. INVISIBLE keeps its space, so the arrows do not move.
		ImageButton centerButton = (ImageButton) findViewById(R.id.button_center);
		if ((m_displayPage != INNOVA_FIX_PAGE_STAYING_HEALTHY)
				&& shouldDisplayPurchaseMoreInformationButton()) {
			centerButton.setVisibility(View.VISIBLE);
		} else {
			centerButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The bottom buttons get their images, tags and listener first. Then the content for
	 * m_displayPage is drawn.
	 */
	private void layout() {
		addBottomNav();
		updateWebView();
	}

	/**
	 * Builds six buttons and adds four of them, chosen by report type. Free reports and reports
	 * with no problem show General, Diagnostic, Fix Summary and Vehicle Details. Paid problem
	 * reports of type 1 show General, Diagnostic, Verified Fix and Vehicle Details. Type 2 problem
	 * reports get no buttons.
	 */
	private void addButtonsToSubviewBar() {
		// First remove existing buttons
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.subview_bar);
		// The bar is rebuilt on every redraw. Without this call, each page change would append
		// another set of buttons.
		linearLayout.removeAllViews();
		// Create layout for buttons
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal weights split the bar width evenly among however many buttons are added.
		buttonLayoutParams.weight = 1.0f;

		// Add different buttons according to page to display
		Button buttonFixSummary = new Button(this);
		// Each button carries its tag for onClick and shares this activity as its listener. White
		// text marks it as unselected, until the switch below turns the current one yellow.
		buttonFixSummary.setTextSize(12);
		buttonFixSummary.setTag(new Integer(TAG_BUTTON_FIX_SUMMARY));
		buttonFixSummary.setText("Fix Summary");
		buttonFixSummary.setTextColor(Color.WHITE);
		buttonFixSummary.setBackgroundColor(Color.BLACK);
		buttonFixSummary.setOnClickListener(this);
		buttonFixSummary.setLayoutParams(buttonLayoutParams);

		Button buttonDiagnosticInfo = new Button(this);
		buttonDiagnosticInfo.setTextSize(12);
		buttonDiagnosticInfo.setTag(new Integer(TAG_BUTTON_DIAGNOSTIC_INFO));
		buttonDiagnosticInfo.setText("Diagnostic Info");
		buttonDiagnosticInfo.setTextColor(Color.WHITE);
		buttonDiagnosticInfo.setBackgroundColor(Color.BLACK);
		buttonDiagnosticInfo.setOnClickListener(this);
		buttonDiagnosticInfo.setLayoutParams(buttonLayoutParams);

		Button buttonGeneralInfo = new Button(this);
		buttonGeneralInfo.setTextSize(12);
		buttonGeneralInfo.setTag(new Integer(TAG_BUTTON_GENERAL_INFO));
		buttonGeneralInfo.setText("General Info");
		buttonGeneralInfo.setTextColor(Color.WHITE);
		buttonGeneralInfo.setBackgroundColor(Color.BLACK);
		buttonGeneralInfo.setOnClickListener(this);
		buttonGeneralInfo.setLayoutParams(buttonLayoutParams);

		Button buttonVerifiedFix = new Button(this);
		buttonVerifiedFix.setTextSize(12);
		buttonVerifiedFix.setTag(new Integer(TAG_BUTTON_VERIFIED_FIX));
		buttonVerifiedFix.setText("Verified Fix"
				+ getString(R.string.trademark_symbol));
		buttonVerifiedFix.setTextColor(Color.WHITE);
		buttonVerifiedFix.setBackgroundColor(Color.BLACK);
		buttonVerifiedFix.setOnClickListener(this);
		buttonVerifiedFix.setLayoutParams(buttonLayoutParams);

		Button buttonRelatedArticles = new Button(this);
		buttonRelatedArticles.setTextSize(12);
		buttonRelatedArticles.setTag(new Integer(TAG_BUTTON_RELATED_ARTICLES));
		buttonRelatedArticles.setText("Related Articles");
		buttonRelatedArticles.setTextColor(Color.WHITE);
		buttonRelatedArticles.setBackgroundColor(Color.BLACK);
		buttonRelatedArticles.setOnClickListener(this);
		buttonRelatedArticles.setLayoutParams(buttonLayoutParams);

		Button buttonStayingHealthy = new Button(this);
		buttonStayingHealthy.setTextSize(12);
		buttonStayingHealthy.setTag(new Integer(TAG_BUTTON_STAYING_HEALTHY));
		buttonStayingHealthy.setText("Vehicle Details");
		buttonStayingHealthy.setTextColor(Color.WHITE);
		buttonStayingHealthy.setBackgroundColor(Color.BLACK);
		buttonStayingHealthy.setOnClickListener(this);
		buttonStayingHealthy.setLayoutParams(buttonLayoutParams);

		// A paid problem report with type 2 falls into this branch but matches no inner case, so
		// the bar stays empty.
		if (m_isProblemReport && (m_reportType != INNOVA_REPORT_TYPE_FREE_USER)) {
			if (m_reportType == INNOVA_REPORT_TYPE_CURRENT_HEALTH) {
				linearLayout.addView(buttonGeneralInfo);
				linearLayout.addView(buttonDiagnosticInfo);
				linearLayout.addView(buttonVerifiedFix);
				linearLayout.addView(buttonStayingHealthy);
			}
		} else {
			linearLayout.addView(buttonGeneralInfo);
			linearLayout.addView(buttonDiagnosticInfo);
			linearLayout.addView(buttonFixSummary);
			linearLayout.addView(buttonStayingHealthy);
		}

		// Also highlight current page
		switch (m_displayPage) {
		// Only the button for the current page turns yellow. If that button was not added to the
		// bar, for example Related Articles, nothing visible changes.
		case INNOVA_FIX_PAGE_FIX_SUMMARY:
			buttonFixSummary.setTextColor(Color.YELLOW);
			break;
		case INNOVA_FIX_PAGE_DIAGNOSTIC_INFO:
			buttonDiagnosticInfo.setTextColor(Color.YELLOW);
			break;
		case INNOVA_FIX_PAGE_GENERAL_INFORMATION:
			buttonGeneralInfo.setTextColor(Color.YELLOW);
			break;
		case INNOVA_FIX_PAGE_FIX:
			buttonVerifiedFix.setTextColor(Color.YELLOW);
			break;
		case INNOVA_FIX_PAGE_RELATED_ARTICLES:
			buttonRelatedArticles.setTextColor(Color.YELLOW);
			break;
		case INNOVA_FIX_PAGE_STAYING_HEALTHY:
			buttonStayingHealthy.setTextColor(Color.YELLOW);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the images and tags of the three bottom buttons once, from layout(). All three route to
	 * onClick, which tells them apart by tag.
	 */
	private void addBottomNav() {
		ImageButton leftButton = (ImageButton) findViewById(R.id.button_left);
		ImageButton rightButton = (ImageButton) findViewById(R.id.button_right);
		ImageButton centerButton = (ImageButton) findViewById(R.id.button_center);
		Drawable leftArrow = getResources().getDrawable(R.drawable.left_arrow);
		Drawable rightArrow = getResources().getDrawable(R.drawable.right_arrow);
		Drawable purchaseMoreInformationButton = getResources().getDrawable(
				R.drawable.purchase_more_information_button);
		leftButton.setImageDrawable(leftArrow);
		rightButton.setImageDrawable(rightArrow);
		centerButton.setImageDrawable(purchaseMoreInformationButton);
		// Tags are boxed Integers, because onClick casts getTag() to Integer before it switches on
		// it.
		leftButton.setTag(new Integer(TAG_BUTTON_LEFT_ARROW));
		rightButton.setTag(new Integer(TAG_BUTTON_RIGHT_ARROW));
		centerButton.setTag(new Integer(TAG_BUTTON_PURCHASE_MORE));
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		centerButton.setOnClickListener(this);
	}

	/**
	 * Both conditions must hold. An old report, or any paid report type, hides the purchase button
	 * and the subscribe prompts.
	 */
	private boolean shouldDisplayPurchaseMoreInformationButton() {
		boolean shouldDisplay = (m_isNewReport == true)
				&& (m_reportType == INNOVA_REPORT_TYPE_FREE_USER);
		return shouldDisplay;
	}

	/**
	 * Rounds to two places and inserts a comma every three digits to the left of the point. For
	 * example, 1234567.891 becomes "1234567.89" with iEnd 7. Then i=4 gives "1234,567.89", i=1
	 * gives "1,234,567.89", and i=-2 stops.
	 */
	private String formatDollarString(double fValue) {
		// Locale.US makes sure the decimal separator is '.', which the indexOf below searches for.
		String strValue = String.format(Locale.US, "%.2f", fValue);
		// Input will have two decimal places
		int iEnd = strValue.indexOf(".");
		if (iEnd != -1) {
			// Inserting at i shifts only the text to its right, so the positions further left stay
			// valid as i steps down by 3. For 999.50, iEnd is 3, the first i is 0, and no comma is
			// added.
			for (int i = iEnd - 3; i > 0; i -= 3) {
				strValue = strValue.substring(0, i) + ","
						+ strValue.substring(i);
			}
		}

		return strValue;
	}

	/**
	 * Shows up to four decimals and drops trailing zeros. For example, 2.50 shows as "2.5", 1.0 as
	 * "1" and 0.123456 as "0.1235". DecimalFormat(String) uses the default locale's decimal
	 * separator.
	 */
	private String formatDouble(double fValue) {
		// Allow up to 4 decimals, truncate zeros
		DecimalFormat df = new DecimalFormat("#.####");
		String strValue = df.format(fValue);
		return strValue;
	}

	// Encodes plain text for inclusion in HTML content or attributes
	private static String escapeHtml(String text) {
		// htmlEncode replaces <, >, &, ' and " with entities, so server text cannot open tags or
		// close an attribute value.
		return TextUtils.htmlEncode(text);
	}

	// Quotes text as a JavaScript string literal inside an HTML attribute
	private static String escapeScriptString(String text) {
		// Makes a quoted JavaScript literal first and then HTML-encodes it. For example, ab"c
		// becomes "ab\"c" and then &quot;ab\&quot;c&quot;. The browser decodes the entities before
		// it runs the onclick code, so the script receives the original string.
		return escapeHtml(JSONObject.quote(text));
	}

	/**
	 * Returns false when Report.FixSummary.FixAvailable is missing. getHtml then shows the no-fix
	 * summary.
	 */
	private boolean isFixAvailable() {
		boolean isFixAvailable = false;
		try {
			isFixAvailable = m_reportDictionary.getJSONObject("Report")
					.getJSONObject("FixSummary").getBoolean("FixAvailable");
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when checking for an available fix." });
		}
		return isFixAvailable;
	}

	// Make current page the designated page when a top button is pressed
	private void setPageButtonPressed(int button_tag) {
		// A tag that is not listed leaves m_displayPage as it is, but the page is still redrawn
		// below.
		switch (button_tag) {
		case TAG_BUTTON_FIX_SUMMARY:
			m_displayPage = INNOVA_FIX_PAGE_FIX_SUMMARY;
			break;
		case TAG_BUTTON_DIAGNOSTIC_INFO:
			m_displayPage = INNOVA_FIX_PAGE_DIAGNOSTIC_INFO;
			break;
		case TAG_BUTTON_GENERAL_INFO:
			m_displayPage = INNOVA_FIX_PAGE_GENERAL_INFORMATION;
			break;
		case TAG_BUTTON_VERIFIED_FIX:
			m_displayPage = INNOVA_FIX_PAGE_FIX;
			break;
		case TAG_BUTTON_RELATED_ARTICLES:
			m_displayPage = INNOVA_FIX_PAGE_RELATED_ARTICLES;
			break;
		case TAG_BUTTON_STAYING_HEALTHY:
			m_displayPage = INNOVA_FIX_PAGE_STAYING_HEALTHY;
			break;
		default:
			break;

		}

		// The redraw also rebuilds the tab bar, so the new page's button is the one highlighted.
		updateWebView();
	}

	/**
	 * The arrows cycle through this ordered list. configureReport builds it, and it may be empty
	 * for some report types.
	 */
	private ArrayList<Integer> m_webViewPages = null;

	// Move into m_webViewPages array and show proper page
	private void leftButtonPressed() {
		// indexOf compares by value, so the boxed Integer matches a stored page number. When the
		// current page is not in the list, for example an article or a subscription page, the page
		// is left alone and only redrawn.
		int index = m_webViewPages.indexOf(new Integer(m_displayPage));
		if (index != -1) {
			index--;
			// Stepping left from the first page wraps to the last one. With [6, 1, 3, 102] showing
			// 6, index 0 becomes -1 and then 3, so page 102 is shown.
			if (index < 0)
				index = m_webViewPages.size() - 1; // Move to last view
			m_displayPage = m_webViewPages.get(index);
		}
		updateWebView();
	}

	private void rightButtonPressed() {
		// Stepping right from the last page wraps to the first one. With [6, 1, 3, 102] showing
		// 102, index 3 becomes 4, which is not less than 4, so index 0 and page 6 are shown.
		int index = m_webViewPages.indexOf(new Integer(m_displayPage));
		if (index != -1) {
			index++;
			if (index >= m_webViewPages.size())
				index = 0; // Move back to first view
			m_displayPage = m_webViewPages.get(index);
		}
		updateWebView();
	}

	/**
	 * Blocks repeat subscription queries until the server answers or errors. The same flag also
	 * gates the offer to add the vehicle to a newly bought plan.
	 */
	private boolean m_isEnabledSubscribeButton = true;
	/**
	 * Stays null until the first subscription-list reply arrives. The row script and the
	 * subscription pages both read it.
	 */
	private JSONArray m_subscriptionArray;

	/**
	 * Sends the query and returns. The result arrives later in innovaServerDidRespond, which
	 * enables the button again and picks the subscription page.
	 */
	private void centerButtonPressed() {
		if (m_isEnabledSubscribeButton) {
			m_isEnabledSubscribeButton = false;

			// Request all of user's vehicle subscriptions from the server. Then
			// allow user to select appropriate one from list and add the
			// vehicle to that subscription (if not full)

			InnovaAccountClient innovaAccountClient = InnovaAccountClient
					.sharedInstance();
			// Registering as delegate and display activity is what routes the reply back to
			// innovaServerDidRespond on this instance.
			innovaAccountClient.setDelegate(this);
			innovaAccountClient.setDisplayActivity(this);
			innovaAccountClient.callVehicleAvailableSubscriptions();
		}
	}

	/**
	 * Only Yellow or Green mean there is no problem. Red, any other text, or a missing key count
	 * as a problem. For example, "Green" gives false, and a report without SystemStatus gives
	 * true.
	 */
	private boolean isProblemReport() {
		boolean isProblemReport = true; // True by default
		try {
			JSONObject systemStatusDictionary = m_reportDictionary.getJSONObject("Report").getJSONObject("SystemStatus");
			String EngineTransmissionStatus = systemStatusDictionary.getString("EngineTransmissionStatus");
			// The match is exact and case-sensitive, so "green" counts as a problem.
			if (EngineTransmissionStatus.equals("Yellow")
					|| EngineTransmissionStatus.equals("Green"))
				isProblemReport = false;
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when checking for a problem report." });
		}
		return isProblemReport;
	}

	// Parses a UTC date such as 1/15/2014 9:51:31 PM and returns it as a
	// local Date string
	private String getLocalTimeString(String strDate)
	{
		// The pattern matches text such as month/day/year hour:minute:second AM-or-PM. Setting UTC
		// on the parser makes the parsed instant absolute, and Date.toString then prints it in the
		// device's default time zone.
		SimpleDateFormat formatUTC = new SimpleDateFormat(
				"M/d/yyyy h:mm:ss a"); // Input
		formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Returned when parsing fails, so the General Information page still renders with this
		// placeholder.
		String strLocalDate = "Unknown date";

		Date dateUTC;
		try {
			dateUTC = formatUTC.parse(strDate);
		} catch (ParseException e) {
			return strLocalDate;
		}

		// Date.toString gives a fixed English-style layout that includes the zone abbreviation.
		strLocalDate = dateUTC.toString();

		return strLocalDate;
	}

	/**
	 * Wraps one page's content in a shared head and body. A page value with no case adds no
	 * content, which gives an empty body.
	 */
	private String getHtml() {
		String strHtml = "";
		strHtml += generateHtmlHeaders();
		strHtml += generateHtmlBody();

		// Each case calls a generator that reads m_reportDictionary, or m_subscriptionArray for
		// the subscription pages.
		switch (m_displayPage) {
		case INNOVA_FIX_PAGE_GENERAL_INFORMATION:
			strHtml += generateGeneralInformation();
			break;
		case INNOVA_FIX_PAGE_DIAGNOSTIC_INFO:
			strHtml += generateHtmlDiagnosticInfo();
			break;
		case INNOVA_FIX_PAGE_RELATED_ARTICLES:
			strHtml += generateRelatedArticles();
			break;
		case INNOVA_FIX_PAGE_FIX:
			strHtml += generateFixPage();
			break;
		case INNOVA_FIX_PAGE_FACTORY_TSB:
			strHtml += generateFactoryTsb();
			break;
		case INNOVA_FIX_PAGE_ADDITIONAL_TSB:
			strHtml += generateAdditionalTsb();
			break;
		case INNOVA_FIX_PAGE_ADDITIONAL_MAINTENANCE:
			strHtml += generateAdditionalMaintenance();
			break;
		case INNOVA_FIX_PAGE_RECOMMENDED_MAINTENANCE:
			strHtml += generateRecommendedMaintenance();
			break;
		case INNOVA_FIX_PAGE_PREDICTED_REPAIRS:
			strHtml += generatePredictedRepairs();
			break;
		case INNOVA_FIX_PAGE_ARTICLE:
			strHtml += generateArticle();
			break;
		case INNOVA_FIX_PAGE_VIDEO:
			strHtml += generateVideo();
			break;
		case INNOVA_FIX_PAGE_FIX_SUMMARY:
			// Fix Summary has three outcomes. With a problem and a fix, it shows the cost and the
			// fix message. With a problem and no fix, it shows the sent-to-technicians note. With
			// no problem, it shows the no-problem message.
			if (m_isProblemReport) {
				if (isFixAvailable())
					strHtml += generateFixAvailable();
				else
					strHtml += generateFixNotAvailable();
			} else
				strHtml += generateFixNoProblem();
			break;
		case INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS1:
			strHtml += generateSubscriptionOptions1();
			break;
		case INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS2:
			strHtml += generateSubscriptionOptions2();
			break;
		case INNOVA_FIX_PAGE_SUBSCRIBE_TO_EXISTING:
			strHtml += generateSubscribeToExisting();
			break;
		case INNOVA_FIX_PAGE_CONFIRM_SELECTION:
			strHtml += generateConfirmSelection();
			break;
		case INNOVA_FIX_PAGE_STAYING_HEALTHY:
			strHtml += generateStayingHealthy();
			break;
		}

		strHtml += generateHtmlBodyEnd();
		strHtml += generateHtmlEnd();
		return strHtml;
	}

	/**
	 * Builds the head: the stylesheet, the bridge wrapper functions, the inline styles, the
	 * library scripts and the row-selection script.
	 */
	private String generateHtmlHeaders() {
		String strHtml = "<html><head>";
		strHtml += "<meta charset=\"utf-8\">";
		strHtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
		strHtml += "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/quicklink.ui.min.css\">";
		strHtml += "<script type=\"text/javascript\">";
		// Each wrapper forwards to the bridge method with the same name. Renaming a
		// @JavascriptInterface method without renaming its wrapper here breaks the page's button.
		strHtml += "function clearCodes(){ Activity.clearCodes(); }";
		strHtml += "function viewArticle(articleNum){ Activity.viewArticle(articleNum); }";
		strHtml += "function viewVideo(videoNum){ Activity.viewVideo(videoNum); }";
		strHtml += "function JavascriptChooseAPlan(){ Activity.JavascriptChooseAPlan(); }";
		strHtml += "function JavascriptBuyNewPlan(){ Activity.JavascriptBuyNewPlan(); }";
		strHtml += "function JavascriptBuyVR1(){ Activity.JavascriptBuyVR1(); }";
		strHtml += "function JavascriptBuyVM1(){ Activity.JavascriptBuyVM1(); }";
		strHtml += "function JavascriptBuyVM2(){ Activity.JavascriptBuyVM2(); }";
		strHtml += "function JavascriptBuyVM3(){ Activity.JavascriptBuyVM3(); }";
		strHtml += "function JavascriptShowConfirmSelection(){ Activity.JavascriptShowConfirmSelection(); }";
		strHtml += "function JavascriptSubscriptionOptions(){ Activity.JavascriptSubscriptionOptions(); }";
		strHtml += "function JavascriptRowPicked(subscriptionId){ Activity.JavascriptRowPicked(subscriptionId); }";
		strHtml += "function JavascriptConfirmSubscription(){ Activity.JavascriptConfirmSubscription(); }";
		strHtml += "function JavascriptViewVehicleDetails(){ Activity.JavascriptViewVehicleDetails(); }";

		strHtml += "function JavascriptRedirectInnova(){ Activity.JavascriptRedirectInnova(); }";
		strHtml += "</script>";

		strHtml += "<style>table { font-size: 80%; }</style>";
		strHtml += STYLE_BODY;
		strHtml += STYLE_BUTTON_STRING;
		// The library scripts load from the asset folder through the base URL that updateWebView
		// sets.
		strHtml += generateStartScriptsHtml();
		// This script exists only once m_subscriptionArray is set. Pages drawn before the first
		// subscription reply have no rowSelected function.
		strHtml += generateRowSelectedJavascript();
		strHtml += "</head>";
		return strHtml;
	}

	/**
	 * jQuery is listed first because the bootstrap script depends on it, and script tags run in
	 * order.
	 */
	private String generateStartScriptsHtml() {
		String strHtml = "<script src=\"js/jquery-2.0.3.min.js\"></script>";
		strHtml += "<script src=\"js/bootstrap.min.js\"></script>";
		strHtml += "<script src=\"js/ui.engine.js\"></script>";
		return strHtml;
	}

	/**
	 * The body colour applies to every page. The body is closed in getHtml after the page content.
	 */
	private String generateHtmlBody() {
		String strHtml = "<body bgcolor=#d0d0d0>";
		return strHtml;
	}

	private String generateHtmlBodyEnd() {
		return "</body>";
	}

	private String generateHtmlEnd() {
		String strHtml = "";
		strHtml += "</html>";
		return strHtml;
	}

	/**
	 * Emits fixed markup with fixed figures and does not read the report. The panel starts open
	 * because of the "collapse in" classes.
	 */
	private String generateRecommendedMaintenance() {
		String strHtml = "<section id=\"ui-content\">";
		strHtml += "<div id=\"accordion\" class=\"panel-group\">";
		strHtml += "<article class=\"panel panel-default\">";
		strHtml += "<section class=\"panel-heading\">";
		strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
		strHtml += "<a data-toggle=\"collapse\" data-parent=\"#recommended-maintenance-panel\" href=\"#recommended-maintenance-panel\">Recommended Maintenance</a>";
		strHtml += "</h2>";
		strHtml += "</section>";
		strHtml += "<section id=\"recommended-maintenance-panel\" class=\"panel-collapse collapse in\">";
		strHtml += "<section class=\"panel-body\">";
		strHtml += "<div id=\"additional-info-details\" class=\"col-sm-12\">";
		strHtml += "<p>";
		strHtml += "Based upon the mileage reported, this vehicle's manufacturer recommends the following items performed during its next scheduled service. These maintenance items are highly recommended and should be performed to best protect against prematuire failure..";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<em><sup>*</sup>Note: Be sure to keep all maintenance records and/or receipts. Proof of regular maintenance will ensure top resale value when it comes time to sell your vehicle, and in some cases may be required to maintain this vehicle's Manufacturer's Warranty.</em>";
		strHtml += "</p>";
		strHtml += "<p>Next Service &#64; <em>135,000</em> Miles</p>";
		strHtml += "</div>";
		strHtml += "<div>";
		strHtml += "<table class=\"table table-striped table-bordered\">";
		strHtml += "<thead>";
		strHtml += "<tr>";
		strHtml += "<th rowspan=\"2\" scope=\"col\">Service Item</th>";
		strHtml += "<th class=\"text-center\" colspan=\"3\" scope=\"colgroup\">Average Cost</th>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<th>Parts</th>";
		strHtml += "<th>Labor</th>";
		strHtml += "<th>Total</th>";
		strHtml += "</tr>";
		strHtml += "</thead>";
		strHtml += "<tbody>";
		strHtml += "<tr>";
		strHtml += "<td>Rotate Tires, Inspect Tire Wear &amp; Adjust Tire Pressure</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$33.12</td>";
		strHtml += "<td>$58.12</td>";
		strHtml += "</tr>";

		strHtml += "<tr>";
		strHtml += "<td>Inspect Fuel Systems</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$25.00</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Inspect Cooling System</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$25.00</td>";
		strHtml += "</tr>";

		strHtml += "</tbody>";
		strHtml += "</table>";
		strHtml += "</div>";
		strHtml += "<div class=\"col-sm-12 text-center\">";
		strHtml += "<a class=\"text-red\" href=\"#\">Vehicle Warranty information available on innova.com</a>";
		strHtml += "</div>";
		strHtml += "</section>";
		strHtml += "</section>";
		strHtml += "</article>";
		strHtml += "</div>";
		strHtml += "</section>";
		return strHtml;
	}

	/**
	 * Fixed markup whose mileage and repair rows are written into the text. The report is not
	 * consulted.
	 */
	private String generatePredictedRepairs() {
		String strHtml = "<section id=\"ui-content\">";
		strHtml += "<div id=\"accordion\" class=\"panel-group\">";
		strHtml += "<article class=\"panel panel-default\">";
		strHtml += "<section class=\"panel-heading\">";
		strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
		strHtml += "<a data-toggle=\"collapse\" data-parent=\"#predicted-repairs-panel\" href=\"#predicted-repairs-panel\">Predicted Repairs</a>";
		strHtml += "</h2>";
		strHtml += "</section>";
		strHtml += "<section id=\"predicted-repairs-panel\" class=\"panel-collapse collapse in\">";
		strHtml += "<section class=\"panel-body\">";
		strHtml += "<div id=\"additional-info-details\" class=\"col-sm-12\">";
		strHtml += "<p>";
		strHtml += "Based upon the mileage reported, we have compiled the most common failure(s) that are known to set this vehicle's Check Engine Light. This is a perfect time to start saving for those expected repairs..";
		strHtml += "</p>";
		strHtml += "<h4>Your Reported Mileage: <span class=\"text-red\">134,491</span></h4>";
		strHtml += "<p class=\"text-center\">Listed below are the 'Predicted Failure(s)' for the next 12 months.</p>";
		strHtml += "</div>";
		strHtml += "<div>";
		strHtml += "<table class=\"table  table-striped table-bordered\">";
		strHtml += "<thead>";
		strHtml += "<tr>";
		strHtml += "<th scope=\"col\">Predicted Repairs</th>";
		strHtml += "<th scope=\"col\">Probability</th>";
		strHtml += "</tr>";
		strHtml += "</thead>";
		strHtml += "<tbody>";
		strHtml += "<tr>";
		strHtml += "<td class=\"text-red\">Replace Catalytic Converter(s) with new OE Catalytic Converter(s)</td>";
		strHtml += "<td>High</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td class=\"text-red\">Replace ABS Control Module</td>";
		strHtml += "<td>Moderate</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td class=\"text-red\">Replace Fuel Cap</td>";
		strHtml += "<td>Low</td>";
		strHtml += "</tr>";
		strHtml += "</tbody>";
		strHtml += "</table>";
		strHtml += "</div>";
		strHtml += "<div class=\"col-sm-12 text-center\">";
		strHtml += "<span class=\"text-red\" href=\"#\">Vehicle Warranty information available on innova.com</span>";
		strHtml += "</div>";
		strHtml += "</section>";
		strHtml += "</section>";
		strHtml += "</article>";
		strHtml += "</div>";
		strHtml += "</section>";
		return strHtml;
	}

	/**
	 * Fixed markup with fixed counts. The buttons have no onclick handlers, so tapping them does
	 * nothing.
	 */
	private String generateFactoryTsb() {
		String strHtml = "<section id=\"ui-content\">";
		strHtml += "<div id=\"accordion\" class=\"panel-group\">";
		strHtml += "<article class=\"panel panel-default\">";
		strHtml += "<section class=\"panel-heading\">";
		strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
		strHtml += "<a data-toggle=\"collapse\" data-parent=\"#factory-tsb-panel\" href=\"#factory-tsb-panel\">Factory TSBs</a>";
		strHtml += "</h2>";
		strHtml += "</section>";
		strHtml += "<section id=\"factory-tsb-panel\" class=\"panel-collapse collapse in\">";
		strHtml += "<section class=\"panel-body\">";
		strHtml += "<div id=\"additional-tsb-details\" class=\"col-sm-12\">";
		strHtml += "<div class=\"region\">";
		strHtml += "<p>";
		strHtml += "We have gathered Know Issues related to your specific vehicle and listed them under three main categories: Factory Technical Service Bulletins (TSBs), Factory Recalls and NHTSA Safety Recalls.";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "To help keep you and your family safe, be sure to have all NHTSA Safety Recalls addresses by your vehicle's authorized dealer. Inspection and/or repairs related to NHTSA Safety Recalls may be free of charge.";
		strHtml += "</p>";
		strHtml += "</div>";
		strHtml += "<div class=\"text-center\">";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">124</span> Factory TSBS</button>";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">0</span> Factory Recalls</button>";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">4</span> NHTSA Safety Recalls</button>";
		strHtml += "</p>";
		strHtml += "</div>";
		strHtml += "</div>";
		strHtml += "<div class=\"col-sm-12 text-center\">";
		strHtml += "<p><a class=\"text-red\" href=\"#\">To view TSB's, Recalls and Vehicle Information, visit innova.com</a></p>";
		strHtml += "<p><a class=\"text-red\" href=\"#\">Vehicle Warranty information available on innova.com</a></p>";
		strHtml += "</div>";
		strHtml += "</section>";
		strHtml += "</section>";
		strHtml += "</article>";
		strHtml += "</div>";
		strHtml += "</section>";
		return strHtml;
	}

	/**
	 * Fixed markup. Its count buttons have no handlers, and its link points only at '#'.
	 */
	private String generateAdditionalTsb() {
		String strHtml = "<section id=\"ui-content\">";
		strHtml += "<div id=\"accordion\" class=\"panel-group\">";
		strHtml += "<article class=\"panel panel-default\">";
		strHtml += "<section class=\"panel-heading\">";
		strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
		strHtml += "<a data-toggle=\"collapse\" data-parent=\"#additional-tsb-panel\" href=\"#additional-tsb-panel\">Additional TSBs</a>";
		strHtml += "</h2>";
		strHtml += "</section>";
		strHtml += "<section id=\"additional-tsb-panel\" class=\"panel-collapse collapse in\">";
		strHtml += "<section class=\"panel-body text-center\">";
		strHtml += "<div id=\"additional-tsb-details text-center\" class=\"col-sm-12\">";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">124</span> Additional TSBS</button>";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">4</span> Additional Vehicle Recalls</button>";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<button type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">7</span> Additional Factory Recalls</button>";
		strHtml += "</p>";
		strHtml += "</div>";
		strHtml += "<div class=\"col-sm-12\">";
		strHtml += "<a class=\"text-red\" href=\"#\">Vehicle Warranty information available on innova.com</a>";
		strHtml += "</div>";
		strHtml += "</section>";
		strHtml += "</section>";
		strHtml += "</article>";
		strHtml += "</div>";
		strHtml += "</section>";
		return strHtml;
	}

	/**
	 * Fixed markup with fixed service rows and costs. The report is not read.
	 */
	private String generateAdditionalMaintenance() {
		String strHtml = "<section id=\"ui-content\">";
		strHtml += "<div id=\"accordion\" class=\"panel-group\">";
		strHtml += "<article class=\"panel panel-default\">";
		strHtml += "<section class=\"panel-heading\">";
		strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
		strHtml += "<a data-toggle=\"collapse\" data-parent=\"#additional-maintenance-panel\" href=\"#additional-maintenance-panel\">Additional Maintenance</a>";
		strHtml += "</h2>";
		strHtml += "</section>";
		strHtml += "<section id=\"additional-maintenance-panel\" class=\"panel-collapse collapse in\">";
		strHtml += "<section class=\"panel-body\">";
		strHtml += "<div id=\"additional-info-details\" class=\"col-sm-12\">";
		strHtml += "<p>";
		strHtml += "Based upon the mileage reported, we also recommend the following items performed during this vehicle's next service. These service items are not listed in the vehicle's handbook but are essential in keeping your vehicle in good running condition.";
		strHtml += "</p>";
		strHtml += "<p>";
		strHtml += "<sup>*</sup>Note: The following items should only be services if found to be defective, or in poor condition after proper inspection. Please refer to the manafacturer's technical manula for vehicle specifications.";
		strHtml += "</p>";
		strHtml += "<p>Next Service &#64; <em>135,000</em> Miles</p>";
		strHtml += "</div>";
		strHtml += "<div>";
		strHtml += "<table class=\"table table-bordered\">";
		strHtml += "<thead>";
		strHtml += "<tr>";
		strHtml += "<th rowspan=\"2\" scope=\"col\">Service Item</th>";
		strHtml += "<th class=\"text-center\" colspan=\"3\" scope=\"colgroup\">Average Cost</th>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<th>Parts</th>";
		strHtml += "<th>Labor</th>";
		strHtml += "<th>Total</th>";
		strHtml += "</tr>";
		strHtml += "</thead>";
		strHtml += "<tbody>";
		strHtml += "<tr>";
		strHtml += "<td>Replace Brake Pads</td>";
		strHtml += "<td>$118.46</td>";
		strHtml += "<td>$121.46</td>";
		strHtml += "<td>$239.32</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Perform Wheel Balance</td>";
		strHtml += "<td>$0.00</td>";
		strHtml += "<td>$110.42</td>";
		strHtml += "<td>$110.42</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Replace Tires</td>";
		strHtml += "<td>$1615.84</td>";
		strHtml += "<td>$276.05</td>";
		strHtml += "<td>$1891.89</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Replace Windshield Wipers</td>";
		strHtml += "<td>$21.78</td>";
		strHtml += "<td>$55.21</td>";
		strHtml += "<td>$76.99</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Replace Exterior Bulbs</td>";
		strHtml += "<td>$2.07</td>";
		strHtml += "<td>$33.12</td>";
		strHtml += "<td>$60.19</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Perform Wheel Alignment</td>";
		strHtml += "<td>$84.99</td>";
		strHtml += "<td>$110.42</td>";
		strHtml += "<td>$195.41</td>";
		strHtml += "</tr>";
		strHtml += "<tr>";
		strHtml += "<td>Replace Low Beam Head Light Bulbs</td>";
		strHtml += "<td>$10.81</td>";
		strHtml += "<td>$33.12</td>";
		strHtml += "<td>$43.93</td>";
		strHtml += "</tr>";
		strHtml += "</tbody>";
		strHtml += "</table>";
		strHtml += "</div>";
		strHtml += "</section>";
		strHtml += "</section>";
		strHtml += "</article>";
		strHtml += "</div>";
		strHtml += "</section>";
		return strHtml;
	}

	/**
	 * Reads every field before it writes any markup. A single missing or mistyped key replaces the
	 * whole page with the bad-response message. The General Information panel starts open and
	 * System Status starts collapsed.
	 */
	private String generateGeneralInformation() {
		String strHtml = "";

		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONObject generalInformationDictionary = reportDictionary
					.getJSONObject("GeneralInformation");
			String VIN = generalInformationDictionary.getString("VIN");
			int Year = generalInformationDictionary.getInt("Year");
			String Make = generalInformationDictionary.getString("Make");
			String Model = generalInformationDictionary.getString("Model");
			String Engine = generalInformationDictionary.getString("Engine");
			int ReportNumber = generalInformationDictionary
					.getInt("ReportNumber");
			String DateOfReport = generalInformationDictionary
					.getString("DateOfReport");
			int Mileage = generalInformationDictionary.getInt("Mileage");
			// The Vehicle Details launch reads this value again from the report, but keeps the
			// cached one if that read fails.
			m_mileage = Mileage; // Store it for Staying Healthy page
			// The server's date is replaced by its local rendering, or by the placeholder text
			// when it does not parse.
			DateOfReport = getLocalTimeString(DateOfReport);

			JSONObject systemStatusDictionary = reportDictionary
					.getJSONObject("SystemStatus");
			String EngineTransmissionStatus = systemStatusDictionary
					.getString("EngineTransmissionStatus");
			String EmissionStatus = systemStatusDictionary.getString("EmissionStatus");

			JSONObject MildtcDictionary = systemStatusDictionary
					.getJSONObject("MILDTC");
			String MILDTC_code = MildtcDictionary.getString("Code");

			strHtml = "<section id=\"ui-content\">";
			strHtml += "<div id=\"accordion\" class=\"panel-group\">";
			strHtml += "<article class=\"panel panel-default\">";
			strHtml += "<section class=\"panel-heading\">";
			strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
			strHtml += "<a data-toggle=\"collapse\" data-parent=\"#general-info-panel\" href=\"#general-info-panel\">General Information</a>";
			strHtml += "</h2>";
			strHtml += "</section>";
			strHtml += "<section id=\"general-info-panel\" class=\"panel-collapse collapse in\">";
			strHtml += "<section class=\"panel-body\">";
			strHtml += "<div>";
			strHtml += "<table class=\"table table-bordered\">";
			strHtml += "<tbody>";
			strHtml += "<tr>";
			strHtml += "<th>Year:</th>";
			strHtml += "<td class=\"text-red\">" + Year + "</td>";
			strHtml += "<th>Make:</th>";
			strHtml += "<td class=\"text-red\">" + escapeHtml(Make) + "</td>";
			strHtml += "</tr>";
			strHtml += "<tr>";
			strHtml += "<th>Model:</th>";
			strHtml += "<td class=\"text-red\">" + escapeHtml(Model) + "</td>";
			strHtml += "<th>Engine:</th>";
			strHtml += "<td class=\"text-red\">" + escapeHtml(Engine) + "</td>";
			strHtml += "</tr>";
			strHtml += "<tr>";
			strHtml += "<th>Mileage:</th>";
			strHtml += "<td class=\"text-red\">" + Mileage + "</td>";
			strHtml += "<th>Report &#35;:</th>";
			strHtml += "<td class=\"text-red\">" + ReportNumber + "</td>";
			strHtml += "</tr>";
			strHtml += "<tr>";
			strHtml += "<th>Date of Report:</th>";
			strHtml += "<td class=\"text-red\" colspan=\"3\">" + escapeHtml(DateOfReport)
					+ "</td>";
			strHtml += "</tr>";
			strHtml += "<tr>";
			strHtml += "<th>VIN &#35;:</th>";
			strHtml += "<td class=\"text-red\" colspan=\"3\">" + escapeHtml(VIN) + "</td>";
			strHtml += "</tr>";
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			strHtml += "</section>";
			strHtml += "</section>";
			strHtml += "</article>";
			strHtml += "<article class=\"panel panel-default\">";
			strHtml += "<section class=\"panel-heading\">";
			strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
			strHtml += "<a data-toggle=\"collapse\" data-parent=\"#system-status-panel\" href=\"#system-status-panel\">System Status</a>";
			strHtml += "</h2>";
			strHtml += "</section>";
			strHtml += "<section id=\"system-status-panel\" class=\"panel-collapse collapse\">";
			strHtml += "<section class=\"panel-body\">";
			strHtml += "<div>";
			strHtml += "<table class=\"table table-bordered\">";
			strHtml += "<thead>";
			strHtml += "<tr>";
			strHtml += "<th>System</th>";
			strHtml += "<th>Status</th>";
			strHtml += "<th>Summary</th>";
			strHtml += "</tr>";
			strHtml += "</thead>";
			strHtml += "<tbody>";
			strHtml += "<tr class=\"text-center\">";
			strHtml += "<td>";
			strHtml += "<img src=\"img/icon-co2-emissions.png\" /><br />";
			strHtml += "Emissions</td>";
			strHtml += "<td class=\"text-red\">";
			// Each status value matches at most one of the branches, so an unknown value leaves
			// both cells empty.
			if (EmissionStatus.equals("Red")) {
				strHtml += "<img src=\"img/icon-led-red.png\" width=45/><br />";
				strHtml += "Problem Detected";
			} else if (EmissionStatus.equals("Yellow")) {
				strHtml += "<img src=\"img/icon-led-yellow.png\" width=45/><br />";
				strHtml += "Proceed With Caution";
			}
			if (EmissionStatus.equals("Green")) {
				strHtml += "<img src=\"img/icon-led-green.png\" width=45/><br />";
				strHtml += "No Problem Detected";
			}
			strHtml += "</td>";
			strHtml += "<td>";
			if (EmissionStatus.equals("Red"))
				strHtml += INNOVA_EMISSION_RED;
			else if (EmissionStatus.equals("Yellow"))
				strHtml += INNOVA_EMISSION_YELLOW;
			if (EmissionStatus.equals("Green"))
				strHtml += INNOVA_EMISSION_GREEN;
			strHtml += "</td>";
			strHtml += "</tr>";
			strHtml += "<tr class=\"text-center\">";
			strHtml += "<td>";
			strHtml += "<img src=\"img/icon-engine.png\" /> <br />";
			strHtml += "Engine / Transmission";
			strHtml += "</td>";
			strHtml += "<td class=\"text-red\">";
			if (EngineTransmissionStatus.equals("Red")) {
				strHtml += "<img src=\"img/icon-led-red.png\" width=45/><br />";
				strHtml += "Problem Detected";
			} else if (EngineTransmissionStatus.equals("Yellow")) {
				strHtml += "<img src=\"img/icon-led-yellow.png\" width=45/><br />";
				strHtml += "Proceed With Caution";
			}
			if (EngineTransmissionStatus.equals("Green")) {
				strHtml += "<img src=\"img/icon-led-green.png\" width=45/><br />";
				strHtml += "No Problem Detected";
			}
			strHtml += "</td>";
			strHtml += "<td>";
			// Only the MIL code is shown here. Its description appears on the Diagnostic Info
			// page.
			strHtml += "MIL DTC: ";
			strHtml += escapeHtml(MILDTC_code);
			strHtml += "</td>";
			strHtml += "</tr>";
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			strHtml += "</section>";
			strHtml += "</section>";
			strHtml += "</article>";
			strHtml += "</div>";
			strHtml += "</section>";
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating general information." });
			// The error text replaces the whole section, so no panels render for that report.
			strHtml = getBadServerResponseMessage();
		}

		return strHtml;
	}

	/**
	 * Returns the Body of RelatedArticles[m_relatedArticleNum]. An index out of range makes
	 * getJSONObject throw, and the bad-response message is shown instead.
	 */
	private String generateArticle() {
		String strArticle = "";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONArray arrayArticles = reportDictionary
					.getJSONArray("RelatedArticles");
			JSONObject articleDictionary = arrayArticles
					.getJSONObject(m_relatedArticleNum);
			// Body goes into the page without escaping, so it renders as HTML markup.
			strArticle = articleDictionary.getString("Body");
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating an article." });
			strArticle = getBadServerResponseMessage();
		}
		return strArticle;
	}

	/**
	 * Points the player at the video's download URL and sets its layout size to the VideoWidth and
	 * VideoHeight from the report, in pixels.
	 */
	private void setupVideo(VideoView videoView) {
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONArray arrayVideos = reportDictionary.getJSONArray("RelatedVideos");
			JSONObject videoDictionary = arrayVideos.getJSONObject(m_relatedArticleNum);
			String videoTitle = videoDictionary.getString("Title");
			String videoSummary = videoDictionary.getString("Summary");
			String videoDownloadUrl = videoDictionary.getString("VideoDownloadUrl");
			int videoHeight = videoDictionary.getInt("VideoHeight");
			int videoWidth = videoDictionary.getInt("VideoWidth");
			Uri uriVideo = Uri.parse(videoDownloadUrl);
			videoView.setVideoURI(uriVideo);

			// Now also set width and height
			ViewGroup.LayoutParams params = videoView.getLayoutParams();
			// The new width and height take effect when setLayoutParams below applies them.
			params.width = videoWidth;
			params.height = videoHeight;
			videoView.setLayoutParams(params);
		} catch (JSONException e) {
			// On failure the player keeps its previous source and size. updateWebView still starts
			// it and shows it.
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when setting up video." });
		}
	}

	/**
	 * Builds an HTML5 video element for the selected entry. updateWebView shows the video page
	 * through the VideoView and never calls getHtml for it.
	 */
	private String generateVideo() {
		String strVideo = "";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONArray arrayVideos = reportDictionary.getJSONArray("RelatedVideos");
			JSONObject videoDictionary = arrayVideos.getJSONObject(m_relatedArticleNum);
			String videoTitle = videoDictionary.getString("Title");
			String videoSummary = videoDictionary.getString("Summary");
			String videoDownloadUrl = videoDictionary.getString("VideoDownloadUrl");

			strVideo = "<article class=\"panel panel-default\">";
			strVideo += "<section class=\"panel-heading\">";
			strVideo += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strVideo += escapeHtml(videoTitle);
			strVideo += "</h2>";
			strVideo += "<p>";
			strVideo += escapeHtml(videoSummary);
			strVideo += "</p>";
			strVideo += "</section>";
			strVideo += "</article>";
			// The URL is HTML-escaped because it sits inside a double-quoted attribute.
			strVideo += "<center><video id=\"sampleMovie\" src=\"";
			strVideo += escapeHtml(videoDownloadUrl);
			strVideo += "\" controls height=\"240\" width=\"360\"></video></center>";
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating video." });
			strVideo = getBadServerResponseMessage();
		}
		return strVideo;
	}

	/**
	 * Lists articles and videos in two collapsed panels. Both arrays are required, and a missing
	 * one replaces the whole section with the error text.
	 */
	private String generateRelatedArticles() {
		String strRelatedArticles = "";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONArray arrayArticles = reportDictionary
					.getJSONArray("RelatedArticles");
			int articleCount = arrayArticles.length();
			JSONArray arrayVideos = reportDictionary
					.getJSONArray("RelatedVideos");
			int videoCount = arrayVideos.length();
			strRelatedArticles = "<section id=\"ui-content\">";
			strRelatedArticles += "<div id=\"accordion\" class=\"panel-group\">";
			strRelatedArticles += "<article class=\"panel panel-default\">";
			strRelatedArticles += "<section class=\"panel-heading\">";
			strRelatedArticles += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strRelatedArticles += "<span class=\"fa fa-bars pull-left\"></span>";
			strRelatedArticles += "<a data-toggle=\"collapse\" data-parent=\"#related-articles-panel\" href=\"#related-articles-panel\">Related Articles</a>";
			strRelatedArticles += "</h2>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "<section id=\"related-articles-panel\" class=\"panel-collapse collapse\">";
			strRelatedArticles += "<section class=\"panel-body\">";
			strRelatedArticles += "<div>";
			strRelatedArticles += "<table class=\"table table-striped table-bordered\">";
			strRelatedArticles += "<thead>";
			strRelatedArticles += "<tr>";
			strRelatedArticles += "<th>Article Description</th>";
			strRelatedArticles += "<th>Type</th>";
			strRelatedArticles += "<th>Action</th>";
			strRelatedArticles += "</tr>";
			strRelatedArticles += "</thead>";
			strRelatedArticles += "<tbody>";
			for (int i = 0; i < articleCount; i++) {
				JSONObject articleDictionary = arrayArticles.getJSONObject(i);
				// The row index becomes the argument to viewArticle. Because of that, the index
				// must match the array order that generateArticle reads later.
				String articleHref = "viewArticle(" + i + ")";
				String articleTypeName = articleDictionary
						.getString("ArticleTypeName");
				String articleDescription = articleDictionary
						.getString("Title");
				strRelatedArticles += "<tr>";
				strRelatedArticles += "<td>" + escapeHtml(articleDescription) + "</td>";
				strRelatedArticles += "<td>" + escapeHtml(articleTypeName) + "</td>";
				strRelatedArticles += "<td>";
				strRelatedArticles += "<button type=\"button\" class=\"btn btn-default\" role=\"button\" onclick=\""
						+ articleHref + "\">";
				strRelatedArticles += "<strong>View</strong>";
				strRelatedArticles += "</button>";
				strRelatedArticles += "</td>";
				strRelatedArticles += "</tr>";
			}
			strRelatedArticles += "</tbody>";
			strRelatedArticles += "</table>";
			strRelatedArticles += "</div>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "</article>";
			strRelatedArticles += "<article class=\"panel panel-default\">";
			strRelatedArticles += "<section class=\"panel-heading\">";
			strRelatedArticles += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strRelatedArticles += "<span class=\"fa fa-bars pull-left\"></span>";
			strRelatedArticles += "<a data-toggle=\"collapse\" data-parent=\"#related-articles-panel\" href=\"#related-videos-panel\">Related Videos</a>";
			strRelatedArticles += "</h2>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "<section id=\"related-videos-panel\" class=\"panel-collapse collapse\">";
			strRelatedArticles += "<section class=\"panel-body\">";
			strRelatedArticles += "<div>";
			strRelatedArticles += "<table class=\"table table-striped table-bordered\">";
			strRelatedArticles += "<thead>";
			strRelatedArticles += "<tr>";
			strRelatedArticles += "<th>Title</th>";
			strRelatedArticles += "<th>Action</th>";
			strRelatedArticles += "</tr>";
			strRelatedArticles += "</thead>";
			strRelatedArticles += "<tbody>";
			for (int i = 0; i < videoCount; i++) {
				JSONObject videoDictionary = arrayVideos.getJSONObject(i);
				String videoTitle = videoDictionary.getString("Title");
				String videoAuthor = videoDictionary.getString("Author");
				// The same index scheme is used for videos. viewVideo stores it in the same field
				// that articles use.
				String videoHref = "viewVideo(" + i + ")";

				strRelatedArticles += "<tr>";
				strRelatedArticles += "<td>";
				strRelatedArticles += escapeHtml(videoTitle);
				strRelatedArticles += "<em>" + escapeHtml(videoAuthor) + "</em></td>";
				strRelatedArticles += "<td>";
				strRelatedArticles += "<button type=\"button\" class=\"btn btn-default\" role=\"button\" onclick=\""
						+ videoHref + "\">";
				strRelatedArticles += "<strong>View</strong>";
				strRelatedArticles += "</button>";
				strRelatedArticles += "</td>";
				strRelatedArticles += "</tr>";
			}
			strRelatedArticles += "</tbody>";
			strRelatedArticles += "</table>";
			strRelatedArticles += "</div>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "</section>";
			strRelatedArticles += "</article>";
			strRelatedArticles += "</div>";
			strRelatedArticles += "</section>";
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating related articles." });
			strRelatedArticles = getBadServerResponseMessage();
		}
		return strRelatedArticles;
	}

	/**
	 * Builds one panel per entry in Fixes, then appends the related articles. A missing key in any
	 * fix replaces the whole page with the error text.
	 */
	private String generateFixPage() {
		String strFix = "";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONArray fixArray = reportDictionary.getJSONArray("Fixes");
			int countFix = fixArray.length();

			// With no fixes the short not-available notice is shown, and no related articles
			// follow it.
			if (countFix == 0)
				strFix = generateFixNotAvailableShort();
			else {
				strFix = "<section id=\"ui-content\">";
				strFix += "<div id=\"accordion\" class=\"panel-group\">";
				// Panels are numbered from 1, so their ids run fix-1, fix-2 and so on. The
				// collapse links rely on those ids.
				for (int i = 0; i < countFix; i++) {
					JSONObject stringFixObject = fixArray.getJSONObject(i);
					strFix += "<article class=\"panel panel-default\">";
					strFix += "<section class=\"panel-heading\">";
					strFix += "<h2 class=\"panel-title text-center\" role=\"heading\">";
					strFix += "<span class=\"fa fa-bars pull-left\"></span>";
					String strFixNumber = "" + (i + 1);
					strFix += "<a data-toggle=\"collapse\" data-parent=\"#fix-"
							+ strFixNumber + "\" href=\"#fix-" + strFixNumber
							+ "\">Fix (" + strFixNumber + ")</a>";
					strFix += "</h2>";
					strFix += "</section>";
					String strClassCollapse = "";
					// Only the first fix starts open. The others get the collapse class.
					if (i != 0)
						strClassCollapse = " collapse";
					strFix += "<section id=\"fix-" + strFixNumber
							+ "\" class=\"panel-collapse "
							+ strClassCollapse + "\">";

					strFix += "<section class=\"panel-body\">";
					strFix += "<div class=\"repair-info col-sm-12\">";
					strFix += "<h3 id=\"part-item-name\" class=\"text-red\">";
					String strName = stringFixObject.getString("Name");
					strFix += escapeHtml(strName);
					strFix += "</h3>";
					strFix += "<span class=\"pull-left\">Difficulty Rating</span>";
					strFix += "</div>";
					strFix += "<ul id=\"difficulty-rating\" class=\"list-inline\">";
					// The rating is drawn as five wrench icons. For example, 3 gives three active
					// and two plain icons, while 7 or -1 is reset to 0 and gives five plain icons.
					int score = stringFixObject.getInt("FixRating");
					if (score < 0 || score > 5)
						score = 0;
					int j = 0;
					// j carries over to the second loop, so the two loops together always emit
					// five icons.
					for (j = 0; j < score; j++) {
						strFix += "<li class=\"active\"><span class=\"fa fa-wrench fa-lg\"></span></li>";
					}
					for (; j < 5; j++) {
						strFix += "<li><span class=\"fa fa-wrench fa-lg\"></span></li>";
					}
					strFix += "</ul>";
					strFix += "<div>";
					strFix += "<table class=\"table table-striped table-bordered\">";
					strFix += "<thead>";
					strFix += "<tr>";
					strFix += "<th>Part/Labor</th>";
					strFix += "<th>";
					strFix += "<abbr title=\"Quantity\">Qty.</abbr>";
					strFix += "</th>";
					strFix += "<th>Cost Per</th>";
					strFix += "<th>Total</th>";
					strFix += "</tr>";
					strFix += "</thead>";
					strFix += "<tbody>";
					// DIAGNOSTIC FEE
					strFix += "<tr>";
					// The diagnostic fee row always shows one hour, with the same figure as cost
					// per unit and as total.
					strFix += "<td>Diagnostic Fee*</td>";
					strFix += "<td>1 hr(s)</td>";
					strFix += "<td>";
					double fixDiagnosticFee = stringFixObject
							.getDouble("DiagnosticFee");
					strFix += "$";
					strFix += formatDollarString(fixDiagnosticFee);
					strFix += "</td>";
					strFix += "<td>";
					strFix += "$";
					strFix += formatDollarString(fixDiagnosticFee);
					strFix += "</td>";
					strFix += "</tr>";
					// PARTS
					JSONArray fixPartListArray = stringFixObject
							.getJSONArray("FixPartList");
					int countParts = fixPartListArray.length();
					// This sum covers only the parts, price times quantity, and is shown as the
					// do-it-yourself cost. For example, 2 × 12.50 plus 1 × 40.00 gives $65.00.
					float costItemsTotal = 0.0f;
					for (int j2 = 0; j2 < countParts; j2++) {
						JSONObject partSummaryObject = fixPartListArray
								.getJSONObject(j2);
						String partDescription = partSummaryObject
								.getString("Name");
						double partPrice = partSummaryObject.getDouble("Price");
						int partQuantity = partSummaryObject.getInt("Quantity");

						strFix += "<tr>";
						strFix += "<td>";
						strFix += escapeHtml(partDescription);
						strFix += "</td>";
						strFix += "<td>";
						strFix += partQuantity;
						strFix += "</td>";
						strFix += "<td>";
						strFix += "$";
						strFix += formatDollarString(partPrice);
						strFix += "</td>";
						strFix += "<td>";
						// The line total is shown in the Total column and is also added to the
						// running parts sum.
						double costItemTotal = partPrice * partQuantity;
						costItemsTotal += costItemTotal;
						strFix += "$";
						strFix += formatDollarString(costItemTotal);
						strFix += "</td>";
						strFix += "</tr>";
					}

					strFix += "<tr>";
					strFix += "<td>Estimated Labor Cost</td>";
					strFix += "<td>";
					// Labor hours use formatDouble, so 1.50 shows as "1.5 hr(s)".
					double fixLabor = stringFixObject.getDouble("Labor");
					strFix += formatDouble(fixLabor);
					strFix += " hr(s)";
					strFix += "</td>";

					// LABOR RATE
					strFix += "<td>";
					String fixLaborRateString = stringFixObject
							.getString("LaborRateString");
					// The labor rate and the labor cost are shown as the server wrote them, with
					// only "$" added in front.
					strFix += ("$") + escapeHtml(fixLaborRateString);
					strFix += "</td>";

					// Labor COST
					strFix += "<td>";
					String fixLaborCostString = stringFixObject
							.getString("LaborCostString");
					strFix += "$" + escapeHtml(fixLaborCostString);
					strFix += "</td>";

					strFix += "</tr>";

					// EXTRA CHARGES
					strFix += "<tr>";
					strFix += "<td>";
					strFix += "<abbr title=\"Miscellaneous\">Misc.</abbr>";
					strFix += "</td>";
					strFix += "<td>1</td>";
					String fixAdditionalCostString = stringFixObject
							.getString("AdditionalCostString");
					// The same misc figure fills both Cost Per and Total, because its quantity is
					// fixed at 1.
					String strFixAdditionalCost = "$";
					strFixAdditionalCost += escapeHtml(fixAdditionalCostString);
					strFix += "<td>" + strFixAdditionalCost + "</td>";
					strFix += "<td>" + strFixAdditionalCost + "</td>";
					strFix += "</tr>";
					strFix += "</tbody>";
					strFix += "</table>";
					strFix += "</div>";
					strFix += "<div class=\"container\">";
					String strFixEstimatedTotalCost = stringFixObject
							.getString("EstimatedTotalCostString");
					// The server's total string is shown as sent. The DIY figure is formatted here
					// from the parts sum.
					String strFixCostDIY = "$" + formatDollarString(costItemsTotal);
					strFixEstimatedTotalCost = "$" + escapeHtml(strFixEstimatedTotalCost);
					strFix += "<div class=\"col-sm-12\">";
					strFix += "<ul class=\"fa-ul pull-right\">";
					strFix += "<li><span class=\"fa-li fa fa-wrench\"></span>Estimated Total Cost: <strong class=\"text-red\">"
							+ strFixEstimatedTotalCost + "</strong></li>";
					strFix += "<li><span class=\"fa-li fa fa-wrench\"></span>Cost To Do-It-Yourself: <strong class=\"text-red\">"
							+ strFixCostDIY + "</strong></li>";
					strFix += "</ul>";
					strFix += "</div>";
					strFix += "</div>";
					strFix += "<div class=\"col-sm-12\">";
					strFix += "<p class=\"text-center clearfix\"><em><sup>*</sup> Additional diagnostic fees may be included for Removal and Inspection (R&amp;I)</em></p>";
					strFix += "</div>";
					strFix += "</section>";
					strFix += "</section>";
					strFix += "</article>";

				}
				strFix += "</div>";
				strFix += "</section>";
				// Any failure inside generateRelatedArticles returns its own error text, which is
				// appended here and does not abort the fix page.
				strFix += generateRelatedArticles();
			}
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating the fix page." });
			strFix = getBadServerResponseMessage();
		}
		return strFix;
	}

	/**
	 * Produces the same markup as generateFixNotAvailable. The subscribe line appears only when
	 * the purchase button is shown.
	 */
	private String generateFixNotAvailableShort() {
		String strNoFix = "<section id=\"ui-content\">";
		strNoFix += "<div id=\"accordion\" class=\"panel-group\">";
		strNoFix += "<article class=\"panel panel-default\">";
		strNoFix += "<section class=\"panel-heading\">";
		strNoFix += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strNoFix += "<span class=\"fa fa-bars pull-left\"></span>";
		strNoFix += "<a data-toggle=\"collapse\" data-parent=\"#fr-fix-summary-panel\" href=\"#fr-fix-summary-panel\">Fix Summary</a>";
		strNoFix += "</h2>";
		strNoFix += "</section>";
		strNoFix += "<section id=\"fr-fix-summary-panel\" class=\"panel-collapse collapse in\">";
		strNoFix += "<section class=\"panel-body\">";
		strNoFix += "<div class=\"call-to-action col-sm-12 text-center\">";
		strNoFix += "<img src=\"img/icon-warning-news.png\" />";
		strNoFix += "<p>This report has been sent to our network of technicians for further investigation.</p>";
		// This line is tied to the same condition as the purchase button, so the prompt never
		// refers to a button that is hidden.
		if (shouldDisplayPurchaseMoreInformationButton()) {
			strNoFix += "<p>To receive a response, please subscribe this vehicle by selecting the button below.</p>";
		}
		strNoFix += "<br />";
		strNoFix += "</div>";
		strNoFix += "</section>";
		strNoFix += "</section>";
		strNoFix += "</article>";
		strNoFix += "</div>";
		strNoFix += "</section>";
		return strNoFix;
	}

	/**
	 * Needs no report data. It is shown on Fix Summary whenever the status is Yellow or Green.
	 */
	private String generateFixNoProblem() {
		String strNoProblem = "<section id=\"ui-content\">";
		strNoProblem += "<div id=\"accordion\" class=\"panel-group\">";
		strNoProblem += "<article class=\"panel panel-default\">";
		strNoProblem += "<section class=\"panel-heading\">";
		strNoProblem += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strNoProblem += "<span class=\"fa fa-bars pull-left\"></span>";
		strNoProblem += "<a data-toggle=\"collapse\" data-parent=\"#fr-fix-summary-panel\" href=\"#fr-fix-summary-panel\">Fix Summary</a>";
		strNoProblem += "</h2>";
		strNoProblem += "</section>";
		strNoProblem += "<section id=\"fr-fix-summary-panel\" class=\"panel-collapse collapse in\">";
		strNoProblem += "<section class=\"panel-body\">";
		strNoProblem += "<div class=\"call-to-action col-sm-12 text-center\">";
		strNoProblem += "<p>Our system currently does not detect any problems with your vehicle. More information is available in the Vehicle Details tab.</p>";
		strNoProblem += "</div>";
		strNoProblem += "</section>";
		strNoProblem += "</section>";
		strNoProblem += "</article>";
		strNoProblem += "</div>";
		strNoProblem += "</section>";
		return strNoProblem;
	}

	/**
	 * Shown on Fix Summary when there is a problem and FixAvailable is false or missing.
	 */
	private String generateFixNotAvailable() {
		String strNoFix = "<section id=\"ui-content\">";
		strNoFix += "<div id=\"accordion\" class=\"panel-group\">";
		strNoFix += "<article class=\"panel panel-default\">";
		strNoFix += "<section class=\"panel-heading\">";
		strNoFix += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strNoFix += "<span class=\"fa fa-bars pull-left\"></span>";
		strNoFix += "<a data-toggle=\"collapse\" data-parent=\"#fr-fix-summary-panel\" href=\"#fr-fix-summary-panel\">Fix Summary</a>";
		strNoFix += "</h2>";
		strNoFix += "</section>";
		strNoFix += "<section id=\"fr-fix-summary-panel\" class=\"panel-collapse collapse in\">";
		strNoFix += "<section class=\"panel-body\">";
		strNoFix += "<div class=\"call-to-action col-sm-12 text-center\">";
		strNoFix += "<img src=\"img/icon-warning-news.png\" />";
		strNoFix += "<p>This report has been sent to our network of technicians for further investigation.</p>";
		if (shouldDisplayPurchaseMoreInformationButton()) {
			strNoFix += "<p>To receive a response, please subscribe this vehicle by selecting the button below.</p>";
		}
		strNoFix += "<br />";
		strNoFix += "</div>";
		strNoFix += "</section>";
		strNoFix += "</section>";
		strNoFix += "</article>";
		strNoFix += "</div>";
		strNoFix += "</section>";
		return strNoFix;
	}

	/**
	 * Shows the estimated repair cost from FixSummary. A missing cost replaces the whole section
	 * with the error text.
	 */
	private String generateFixAvailable() {
		String strFixAvailable = "";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONObject fixSummaryDictionary = reportDictionary
					.getJSONObject("FixSummary");
			// Formatted with formatDollarString, so 1234.5 shows as "$1,234.50".
			double engineTransmissionCost = fixSummaryDictionary
					.getDouble("EstimatedTotalCostOfRepair");

			strFixAvailable = "<section id=\"ui-content\">";
			strFixAvailable += "<div id=\"accordion\" class=\"panel-group\">";
			strFixAvailable += "<article class=\"panel panel-default\">";
			strFixAvailable += "<section class=\"panel-heading\">";
			strFixAvailable += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strFixAvailable += "<span class=\"fa fa-bars pull-left\"></span>";
			strFixAvailable += "<a data-toggle=\"collapse\" data-parent=\"#fr-fix-summary-panel\" href=\"#fr-fix-summary-panel\">Fix Summary</a>";
			strFixAvailable += "</h2>";
			strFixAvailable += "</section>";
			strFixAvailable += "<section id=\"fr-fix-summary-panel\" class=\"panel-collapse collapse in\">";
			strFixAvailable += "<section class=\"panel-body\">";
			strFixAvailable += "<div>";
			strFixAvailable += "<table class=\"table table-bordered\">";
			strFixAvailable += "<thead>";
			strFixAvailable += "<tr>";
			strFixAvailable += "<th>System</th>";
			strFixAvailable += "<th>Est. Total Cost of Repair</th>";
			strFixAvailable += "</tr>";
			strFixAvailable += "</thead>";
			strFixAvailable += "<tbody>";
			strFixAvailable += "<tr>";
			strFixAvailable += "<td class=\"text-center\"><img src=\"img/icon-engine.png\" /><br />Engine / Transmission</td>";
			strFixAvailable += "<td class=\"text-red\">";
			strFixAvailable += "$";
			strFixAvailable += formatDollarString(engineTransmissionCost);
			strFixAvailable += "</td>";
			strFixAvailable += "</tr>";
			strFixAvailable += "</tbody>";
			strFixAvailable += "</table>";
			strFixAvailable += "</div>";
			strFixAvailable += "<div class=\"call-to-action col-sm-12 text-center\">";
			strFixAvailable += "<img src=\"img/icon-great-news.png\" />";
			strFixAvailable += "<h3>Our Master Tech has already verified the fix for this problem.</h3>";
			if (shouldDisplayPurchaseMoreInformationButton()) {
				strFixAvailable += "<p>For details on the Verified Fix<sup>TM</sup> and access to all RepairSolutions<sup>&reg;</sup> has to offer...</p>";
				strFixAvailable += "<h5><span class=\"text-red\">select the PURCHASE MORE INFORMATION button below.</span></h5>";
			}
			// The two buttons sit inside an HTML comment and are not rendered.
			strFixAvailable += "<!--p>";
			strFixAvailable += "<button type=\"button\" class=\"btn btn-black\" role=\"button\">Subscribe Now</button>";
			strFixAvailable += "<button type=\"button\" class=\"btn btn-black\" role=\"button\">Register Vehicle To Existing Subscription</button>";
			strFixAvailable += "</p-->";
			strFixAvailable += "</div>";
			strFixAvailable += "</section>";
			strFixAvailable += "</section>";
			strFixAvailable += "</article>";
			strFixAvailable += "</div>";
			strFixAvailable += "</section>";
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating the fix available." });
			strFixAvailable = getBadServerResponseMessage();
		}
		return strFixAvailable;
	}

	/**
	 * Reads every array up front, so a missing one replaces the whole page before any markup is
	 * built. Every panel starts collapsed.
	 */
	private String generateHtmlDiagnosticInfo() {
		String strHtml = "";

		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONObject systemStatusDictionary = reportDictionary
					.getJSONObject("SystemStatus");
			JSONObject MildtcDictionary = systemStatusDictionary
					.getJSONObject("MILDTC");
			JSONArray StoredCodesArray = systemStatusDictionary
					.getJSONArray("StoredCodes");

			JSONObject DiagnosticInfoObject = reportDictionary
					.getJSONObject("DiagnosticInfo");
			JSONArray PossibleCausesArray = DiagnosticInfoObject
					.getJSONArray("PossibleCauses");
			JSONArray FreezeFrameArray = DiagnosticInfoObject
					.getJSONArray("FreezeFrames");
			JSONArray MonitorsArray = DiagnosticInfoObject
					.getJSONArray("Monitors");

			JSONArray TSBArray = reportDictionary
					.getJSONArray("TSBRelatedToMilDTCs");

			strHtml = "<section id=\"ui-content\">";
			strHtml += "<div id=\"accordion\" class=\"panel-group\">";
			strHtml += "<article class=\"panel panel-default\">";
			strHtml += "<section class=\"panel-heading\">";
			strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
			strHtml += "<a data-toggle=\"collapse\" data-parent=\"#diagnostic-info-panel\" href=\"#diagnostic-info-panel\">MIL DTC</a>";
			strHtml += "</h2>";
			strHtml += "</section>";
			strHtml += "<section id=\"diagnostic-info-panel\" class=\"panel-collapse collapse\">";
			strHtml += "<section class=\"panel-body\">";
			strHtml += "<div>";
			strHtml += "<table class=\"table table-bordered\">";
			strHtml += "<tbody>";
			strHtml += "<tr>";
			strHtml += "<td>";
			String code = MildtcDictionary.getString("Code");
			strHtml += escapeHtml(code);
			strHtml += "</td>";
			strHtml += "<td class=\"text-red\">";
			String description = MildtcDictionary.getString("Description");
			strHtml += escapeHtml(description);
			strHtml += "</td>";
			strHtml += "</tr>";
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			// Possible Causes
			strHtml += "<div>";
			strHtml += "<h4>Possible Causes</h4>";
			strHtml += "<table class=\"table table-bordered\">";
			strHtml += "<tbody>";
			// Each cause is written as its own escaped paragraph.
			for (int i = 0; i < PossibleCausesArray.length(); i++) {
				strHtml += "<p>" + escapeHtml(PossibleCausesArray.getString(i)) + "</p>";
			}
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			// RELATED TSBs
			strHtml += "<div>";
			strHtml += "<h4>Related TSBs</h4>";
			strHtml += "<table class=\"table table-bordered\">";
			strHtml += "<tbody>";
			// Only the ShortDescription of each TSB entry is shown.
			for (int i = 0; i < TSBArray.length(); i++) {
				JSONObject dictTSB = TSBArray.getJSONObject(i);
				String strTSB = dictTSB.getString("ShortDescription");
				strHtml += "<p>" + escapeHtml(strTSB) + "</p>";
			}
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			strHtml += "</section>";
			strHtml += "</section>";
			strHtml += "</article>";

			// Other DTCs
			if (m_isProblemReport) {
				// Stored codes are listed only for problem reports, even though StoredCodes was
				// read above in every case.
				strHtml += "<article class=\"panel panel-default\">";
				strHtml += "<section class=\"panel-heading\">";
				strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
				strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
				strHtml += "<a data-toggle=\"collapse\" data-parent=\"#other-dtcs-panel\" href=\"#other-dtcs-panel\">Other DTCs</a>";
				strHtml += "</h2>";
				strHtml += "</section>";
				strHtml += "<section id=\"other-dtcs-panel\" class=\"panel-collapse collapse\">";
				strHtml += "<section class=\"panel-body\">";
				strHtml += "<div>";
				strHtml += "<table class=\"table table-bordered\">";
				strHtml += "<tbody>";
				for (int i = 0; i < StoredCodesArray.length(); i++) {
					strHtml += "<tr>";
					strHtml += "<td>";
					JSONObject codeDictionary = StoredCodesArray
							.getJSONObject(i);
					String code1 = codeDictionary.getString("Code");
					strHtml += "<p>" + escapeHtml(code1) + "</p>";
					strHtml += "</td>";
					strHtml += "<td class=\"text-red\">";
					String description1 = codeDictionary
							.getString("Description");
					strHtml += escapeHtml(description1);
					strHtml += "</td>";
					strHtml += "</tr>";
				}

				strHtml += "</tbody>";
				strHtml += "</table>";
				strHtml += "</div>";
				strHtml += "</section>";
				strHtml += "</section>";
				strHtml += "</article>";
			}

			// Freeze Frames
			strHtml += "<article class=\"panel panel-default\">";
			strHtml += "<section class=\"panel-heading\">";
			strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
			strHtml += "<a data-toggle=\"collapse\" data-parent=\"#freeze-frame-panel\" href=\"#freeze-frame-panel\">Freeze Frames</a>";
			strHtml += "</h2>";
			strHtml += "</section>";
			strHtml += "<section id=\"freeze-frame-panel\" class=\"panel-collapse collapse\">";
			strHtml += "<section class=\"panel-body\">";
			strHtml += "<div>";
			strHtml += "<table class=\"table table-striped table-bordered\">";
			strHtml += "<thead>";
			strHtml += "<tr>";
			strHtml += "<th>Parameter Description</th>";
			strHtml += "<th>Results</th>";
			strHtml += "</tr>";
			strHtml += "</thead>";
			strHtml += "<tbody>";
			// Each freeze frame gives one row of description and result, with both escaped.
			for (int i = 0; i < FreezeFrameArray.length(); i++) {
				JSONObject FreezeFrameObject = FreezeFrameArray
						.getJSONObject(i);
				String title = FreezeFrameObject
						.getString("ParameterDescription");
				String value = FreezeFrameObject.getString("Results");
				strHtml += "<tr>";
				strHtml += "<td>";
				strHtml += escapeHtml(title);
				strHtml += "</td>";
				strHtml += "<td>";
				strHtml += escapeHtml(value);
				strHtml += "</td>";
				strHtml += "</tr>";
			}
			strHtml += "</body>";
			strHtml += "</table>";
			strHtml += "</div>";
			strHtml += "</section>";
			strHtml += "</section>";
			strHtml += "</article>";

			strHtml += "<article class=\"panel panel-default\">";
			strHtml += "<section class=\"panel-heading\">";
			strHtml += "<h2 class=\"panel-title text-center\" role=\"heading\">";
			strHtml += "<span class=\"fa fa-bars pull-left\"></span>";
			strHtml += "<a data-toggle=\"collapse\" data-parent=\"#monitor-status-panel\" href=\"#monitor-status-panel\">I/M Monitors</a>";
			strHtml += "</h2>";
			strHtml += "</section>";
			strHtml += "<section id=\"monitor-status-panel\" class=\"panel-collapse collapse\">";
			strHtml += "<section class=\"panel-body\">";
			strHtml += "<div>";
			strHtml += "<table class=\"table table-striped table-bordered\">";
			strHtml += "<thead>";
			strHtml += "<tr>";
			strHtml += "<th>Parameter Description</th>";
			strHtml += "<th>Results</th>";
			strHtml += "</tr>";
			strHtml += "<tbody>";
			// Each monitor gives one row of name and status.
			for (int i = 0; i < MonitorsArray.length(); i++) {
				JSONObject MonitorObject = MonitorsArray.getJSONObject(i);
				String title = MonitorObject.getString("Name");
				String value = MonitorObject.getString("Status");
				strHtml += "<tr>";
				strHtml += "<td>";
				strHtml += escapeHtml(title);
				strHtml += "</td>";
				strHtml += "<td>";
				strHtml += escapeHtml(value);
				strHtml += "</td>";
				strHtml += "</tr>";
			}
			strHtml += "</tbody>";
			strHtml += "</table>";
			strHtml += "</div>";
			strHtml += "</section>";
			strHtml += "</section>";
			strHtml += "</article>";
			strHtml += "</div>";
			strHtml += "</section>";
			// The link calls the page wrapper clearCodes(), which reaches the bridge method of the
			// same name.
			strHtml += "<br><center><a class=\"button\" href=\"#\" onClick=\"clearCodes()\">Erase diagnostic data</a></center>";
			// The link runs JavascriptRedirectInnova, which opens the address in an external
			// browser.
			strHtml += "<br><p style=\"text-align:center\">More information provided @ <a href=\"#\" onClick=\"JavascriptRedirectInnova()\">www.pelrino.com</a></p>";
		} catch (JSONException e) {
			MainActivity
					.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING,
							new Object[] { "ERROR: The Innova server returned an invalid string when generating diagnostic info." });
			strHtml = getBadServerResponseMessage();
		}
		return strHtml;
	}

	/**
	 * Reads every count and the CTO first. On failure it returns the error text without logging,
	 * unlike the other generators.
	 */
	private String generateStayingHealthy() {
		String strStayingHealthy = "";
		String strVehicleImageURL;
		int numberOfFactoryRecall;
		int numberOfFactoryTSB;
		int numberOfNHTSARecall;
		int numberOfPDDReported;
		double fiveYearCTO; // Current 5 year cost

		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONObject generalInfoDictionary = reportDictionary
					.getJSONObject("GeneralInformation");
			strVehicleImageURL = generalInfoDictionary
					.getString("VehicleImageUrl");
			numberOfFactoryRecall = generalInfoDictionary
					.getInt("NumberOfFactoryRecall");
			numberOfFactoryTSB = generalInfoDictionary
					.getInt("NumberOfFactoryTsb");
			numberOfNHTSARecall = generalInfoDictionary
					.getInt("NumberOfNHTSARecall");
			numberOfPDDReported = generalInfoDictionary
					.getInt("NumberOfPDDReported");
			fiveYearCTO = generalInfoDictionary.getDouble("FiveYearCTO");
		} catch (JSONException e) {
			strStayingHealthy = getBadServerResponseMessage();
			return strStayingHealthy;
		}

		strStayingHealthy += "<section class=\"panel-heading\">";
		// A JSON null comes back from getString as the text "null", so that text also hides the
		// image.
		if (strVehicleImageURL != null) {
			if (!strVehicleImageURL.equals("null")) {
				strStayingHealthy += "<img  style=\"width:100%\" src=\"";
				strStayingHealthy += escapeHtml(strVehicleImageURL);
				strStayingHealthy += "\" /><br />";
			}
		}

		strStayingHealthy += "<div>";
		strStayingHealthy += "<table class=\"table table-striped table-bordered\">";
		strStayingHealthy += "<tbody>";
		strStayingHealthy += "<tr>";
		strStayingHealthy += "<td># Available factory TSBs</td>";
		strStayingHealthy += "<td>";
		strStayingHealthy += numberOfFactoryTSB;
		strStayingHealthy += "</td>";
		strStayingHealthy += "</tr>";
		strStayingHealthy += "<tr>";
		strStayingHealthy += "<td># Available factory recalls</td>";
		strStayingHealthy += "<td>";
		strStayingHealthy += numberOfFactoryRecall;
		strStayingHealthy += "</td>";
		strStayingHealthy += "</tr>";
		strStayingHealthy += "<tr>";
		strStayingHealthy += "<td># Available NHTSA recalls</td>";
		strStayingHealthy += "<td>";
		strStayingHealthy += numberOfNHTSARecall;
		strStayingHealthy += "</td>";
		strStayingHealthy += "</tr>";
		strStayingHealthy += "<tr>";
		strStayingHealthy += "<td># Predicted repairs</td>";
		strStayingHealthy += "<td>";
		strStayingHealthy += numberOfPDDReported;
		strStayingHealthy += "</td>";
		strStayingHealthy += "</tr>";
		strStayingHealthy += "<tr>";
		strStayingHealthy += "<td>5 Year CTO</td>";
		strStayingHealthy += "<td>";
		// The CTO is shown as dollars with thousands commas.
		String strFiveYearCTO = "$" + formatDollarString(fiveYearCTO);
		strStayingHealthy += strFiveYearCTO;
		strStayingHealthy += "</td>";
		strStayingHealthy += "</tr>";
		strStayingHealthy += "</tbody>";
		strStayingHealthy += "</table>";
		strStayingHealthy += "</div>";
		strStayingHealthy += "<p>";
		// This button reaches launchStayingHealthy through the bridge and m_handler.
		strStayingHealthy += "<a href=\"#\" type=\"button\" onClick=\"JavascriptViewVehicleDetails()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">View Details</a><br>";
		strStayingHealthy += "</p>";
		strStayingHealthy += "</section>";
		return strStayingHealthy;
	}

	/**
	 * Shown when at least one existing plan has room. It offers either joining a plan or buying a
	 * new one.
	 */
	private String generateSubscriptionOptions1() {
		String strSubscriptionOptions = "";
		strSubscriptionOptions += "<section>";
		strSubscriptionOptions += "<center>";
		strSubscriptionOptions += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strSubscriptionOptions += "Subscription Options";
		strSubscriptionOptions += "</h2>";
		strSubscriptionOptions += "<br><br>";
		// Goes to generateSubscribeToExisting through JavascriptChooseAPlan.
		strSubscriptionOptions += "<a href=\"#\" type=\"button\" onClick=\"JavascriptChooseAPlan()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Subscribe to existing plan</a><br>";
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptBuyNewPlan()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Buy new plan</a><br>";
		strSubscriptionOptions += "</center>";
		strSubscriptionOptions += "</section>";
		return strSubscriptionOptions;
	}

	/**
	 * Shown when no plan has room, or when the user picks the option to buy a new plan. Each buy
	 * button maps to one fixed product id in the bridge methods.
	 */
	private String generateSubscriptionOptions2() {
		String strSubscriptionOptions = "";
		strSubscriptionOptions += "<section>";
		strSubscriptionOptions += "<center>";
		strSubscriptionOptions += "<h3 class=\"text-center\" role=\"heading\">";
		strSubscriptionOptions += "QuickLink Has the Plan<br>That's Right For You!";
		strSubscriptionOptions += "</h3>";
		strSubscriptionOptions += "<b class=\"text-center\">Manage. Repair. Save.</b>";
		strSubscriptionOptions += "<h3 class=\"text-center\">Vehicle Repair Plan</h3>";
		strSubscriptionOptions += "<p class=\"text-center\">$9.99 A MONTH FOR ONE VEHICLE</p>";
		strSubscriptionOptions += "<p>GREAT WHEN YOU WANT PEACE OF MIND TO DIAGNOSE AND FIX A CHECK ENGINE PROBLEM RIGHT THE FIRST TIME!<br> PLAN INCLUDES:</p>";
		strSubscriptionOptions += "<ul class=\"text-left\">";
		strSubscriptionOptions += "<li>GET VERIFIED FIXES</li>";
		strSubscriptionOptions += "<li>STEP-BY-STEP REPAIR INSTRUCTIONS</li>";
		strSubscriptionOptions += "<li>HOW-TO-REPAIR VIDEOS</li>";
		strSubscriptionOptions += "<li>AND MORE...</li>";
		strSubscriptionOptions += "</ul>";
		// Buy VR plan
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptBuyVR1()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">PURCHASE VEHICLE REPAIR PLAN</a><br>";
		strSubscriptionOptions += "<h3 class=\"text-center\">Vehicle Management Plan</h3>";
		strSubscriptionOptions += "<p class=\"text-center\">THREE PRICE OPTIONS</p>";
		strSubscriptionOptions += "<p>WITH THIS PLAN YOU'LL RECEIVE EVERYTHING THE VEHICLE REPAIR PLAN OFFERS WITH ADDITIONAL INFORMATION LIKE:</p>";
		strSubscriptionOptions += "<ul class=\"text-left\">";
		strSubscriptionOptions += "<li>SCHEDULED AND RECOMMENDED MAINTENANCE INTERVALS</li>";
		strSubscriptionOptions += "<li>PREDICTED REPAIRS</li>";
		strSubscriptionOptions += "<li>VEHICLE HISTORY</li>";
		strSubscriptionOptions += "<li>AND MORE...</li>";
		strSubscriptionOptions += "</ul>";
		// Buy VM plan
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptBuyVM1()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">ONE VEHICLE FOR ONE YEAR - $29.99</a><br>";
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptBuyVM2()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">FIVE VEHICLES FOR ONE YEAR - $49.99</a><br>";
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptBuyVM3()\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">TEN VEHICLES FOR ONE YEAR - $54.99</a><br>";

		strSubscriptionOptions += "<br><br>";
		// Back returns to the first options page through JavascriptSubscriptionOptions.
		strSubscriptionOptions += "<a href=\"#\" onClick=\"JavascriptSubscriptionOptions()\">Back</a><br>";
		strSubscriptionOptions += "</center>";
		strSubscriptionOptions += "</section>";
		return strSubscriptionOptions;
	}

	/**
	 * Requires m_subscriptionArray to be set, which happens only after a subscription reply. Plans
	 * are listed in two passes by Type, and one bad entry replaces the page with the error text.
	 */
	private String generateSubscribeToExisting() {
		String strSubscribeToExisting = "";
		strSubscribeToExisting += "<section>";
		strSubscribeToExisting += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strSubscribeToExisting += "Choose A Plan";
		strSubscribeToExisting += "</h2>";
		strSubscribeToExisting += "<div>";
		strSubscribeToExisting += "<table class=\"table table-striped table-bordered\">";
		strSubscribeToExisting += "<thead>";
		strSubscribeToExisting += "<tr>";
		strSubscribeToExisting += "<th scope=\"col\">Plan</th>";
		strSubscribeToExisting += "<th scope=\"col\">Active</th>";
		strSubscribeToExisting += "<th scope=\"col\">Availability</th>";
		strSubscribeToExisting += "<th scope=\"col\">Expiration</th>";
		strSubscribeToExisting += "<th scope=\"col\">&#x2713;</th>";
		strSubscribeToExisting += "</tr>";
		strSubscribeToExisting += "</thead>";
		strSubscribeToExisting += "<tbody>";

		// Vehicle Repair (type 1)
		int rowNumber = 0;
		// rowNumber advances only for entries that match the pass. Type-1 entries still use up
		// numbers even though their row markup is empty.
		for (int i = 0; i < m_subscriptionArray.length(); i++) {
			JSONObject subscriptionDictionary = null;
			int subscriptionPlanType = 0;
			try {
				subscriptionDictionary = m_subscriptionArray
						.getJSONObject(i);
				subscriptionPlanType = subscriptionDictionary
						.getInt("Type");
				// An entry of any other type is skipped in both passes.
				if (subscriptionPlanType != 1)
					continue;
				strSubscribeToExisting += generateSubscriptionTableRow(
						subscriptionDictionary, true, rowNumber);
				rowNumber++;
			} catch (JSONException e) {
				// The partly built table is discarded, and the error text becomes the whole page
				// content.
				strSubscribeToExisting = getBadServerResponseMessage();
				return strSubscribeToExisting;
			}
		}

		// Vehicle Management (type 2)
		for (int i = 0; i < m_subscriptionArray.length(); i++) {
			// Same loop for Type 2. rowNumber continues from the first pass, so checkbox ids stay
			// unique.
			JSONObject subscriptionDictionary = null;
			int subscriptionPlanType = 0;
			try {
				subscriptionDictionary = m_subscriptionArray
						.getJSONObject(i);
				subscriptionPlanType = subscriptionDictionary
						.getInt("Type");
				if (subscriptionPlanType != 2)
					continue;
				strSubscribeToExisting += generateSubscriptionTableRow(
						subscriptionDictionary, true, rowNumber);
				rowNumber++;
			} catch (JSONException e) {
				strSubscribeToExisting = getBadServerResponseMessage();
				return strSubscribeToExisting;
			}
		}

		strSubscribeToExisting += "</tbody>";
		strSubscribeToExisting += "</table>";
		strSubscribeToExisting += "</div>";
		strSubscribeToExisting += "<center>";
		// Continue only moves on once a plan is picked. JavascriptShowConfirmSelection warns when
		// m_selectedPlanId is still empty.
		strSubscribeToExisting += "<a href=\"#\" onClick=\"JavascriptShowConfirmSelection()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">Continue</a><br>";
		strSubscribeToExisting += "<a href=\"#\" onClick=\"JavascriptSubscriptionOptions()\">Back</a>";
		strSubscribeToExisting += "</center>";
		strSubscribeToExisting += "</section>";
		return strSubscribeToExisting;
	}

	// Script called when the user selects a row in the table
	private String generateRowSelectedJavascript() {
		// Returns nothing until subscriptions are loaded. Pages without rows never call
		// rowSelected.
		String strRowSelected = "";
		if (m_subscriptionArray == null)
			return strRowSelected;
		strRowSelected += "<script type=\"text/javascript\">";
		strRowSelected += "function rowSelected(row, subscriptionId)";
		strRowSelected += "{";
		// The loop bound is the array length, which is never smaller than the largest row number.
		// Ids with no checkbox are skipped, so gaps in the numbering are harmless.
		strRowSelected += "for (var i=0; i<" + m_subscriptionArray.length()
				+ "; i++)";
		strRowSelected += "{";
		strRowSelected += "var checkb = document.getElementById('checkbox' + i);";
		strRowSelected += "if (checkb == null) continue;";
		// Only the clicked row stays checked. For example, with three checkboxes and row 1
		// clicked, 0 and 2 are cleared and 1 is set.
		strRowSelected += "checkb.checked = i == row;";
		strRowSelected += "}";
		// The chosen id is sent to the bridge, where JavascriptRowPicked stores it for the confirm
		// step.
		strRowSelected += "JavascriptRowPicked(subscriptionId);";
		strRowSelected += "}";
		strRowSelected += "</script>";
		return strRowSelected;
	}

	// Returns one subscription, adding a checkbox as needed
	private String generateSubscriptionTableRow(JSONObject subscriptionDictionary,
			boolean isSelectable, int rowNumber) {
		// Reads every field first, so an entry with a missing key gives the error text even when
		// its type would skip it.
		String strRow = "";
		String subscriptionPlanId = "";
		int subscriptionType = 0;
		String startDate = "";
		String endDate = "";
		int allowedVehicleCount = 0;
		JSONArray addedVehicles = null;
		int durationDays = 0;
		try {
			subscriptionPlanId = subscriptionDictionary.getString("SubscriptionPlanId");
			subscriptionType = subscriptionDictionary.getInt("Type");
			startDate = subscriptionDictionary.getString("StartDate");
			allowedVehicleCount = subscriptionDictionary.getInt("AllowedVehicleCount");
			addedVehicles = subscriptionDictionary.getJSONArray("AddedVehicles");
			endDate = subscriptionDictionary.getString("EndDate");
			durationDays = subscriptionDictionary.getInt("DurationDays");
			// Only Type-2 plans produce a row. Every other type returns empty markup.
			if (subscriptionType != 2)
				return "";
		} catch (JSONException e) {
			return getBadServerResponseMessage();
		}
		String bActive = "";
		// A plan with an empty StartDate counts as not yet active.
		if (startDate.equals("")) {
			bActive = "NO";
		} else {
			bActive = "YES";
		}
		// The row and its checkbox both call rowSelected. A checkbox click also bubbles to the
		// row, so the call repeats with the same arguments and the state ends the same.
		if (isSelectable)
			strRow += "<tr onclick=\"rowSelected(" + rowNumber + ", "
					+ escapeScriptString(subscriptionPlanId) + ");\" >";
		else
			strRow += "<tr>";
		// PLAN NAME
		strRow += "<td>";
		// With the type filter above, this cell always shows Management.
		strRow += (subscriptionType == 1) ? "Repair"
				: "Management";
		strRow += "</td>";

		// ACTIVE
		strRow += "<td>";
		strRow += bActive;
		strRow += "</td>";
		// AVAILABILITY
		strRow += "<td>";
		// Free slots over the total. For example, AllowedVehicleCount 5 with 2 added vehicles
		// shows "3 of 5".
		strRow += allowedVehicleCount - addedVehicles.length();
		strRow += " of ";
		strRow += allowedVehicleCount;
		strRow += "</td>";
		// EXPIRATION
		strRow += "<td>";
		if (bActive.equals("YES")) {
			strRow += escapeHtml(endDate);
		} else {
			// An inactive plan shows its length instead of a date. 365 gives one year, 31 gives
			// one month, and for example 90 gives "90 Days Once Active".
			if (durationDays == 365) {
				strRow += "1 Year Once Active";
			} else if (durationDays == 31) {
				strRow += "1 Month Once Active";
			} else {
				strRow += durationDays;
				strRow += " Days Once Active";
			}
		}
		strRow += "</td>";

		if (isSelectable) {
			String strChecked = "";
			// Pre-checking the saved choice keeps the selection visible when the page is redrawn.
			if (subscriptionPlanId.equals(m_selectedPlanId))
				strChecked = " checked";

			// CHECKBOX
			strRow += "<td>";
			// The id checkboxN is what rowSelected looks up. The plan id goes in as a quoted,
			// escaped script string.
			strRow += "<input type=\"checkbox\" id=\"checkbox" + rowNumber + "\" onclick=\"rowSelected(" + rowNumber + ", " + escapeScriptString(subscriptionPlanId) + ")\"" + strChecked + " />";
			strRow += "</td>";
		}

		strRow += "</tr>";

		return strRow;
	}

	/**
	 * Finds the entry whose SubscriptionPlanId equals m_selectedPlanId. If several match, the last
	 * one wins.
	 */
	private String generateConfirmSelection() {
		// First get chosen subscription
		JSONObject selectedSubscriptionDictionary = null;
		for (int i = 0; i < m_subscriptionArray.length(); i++) {
			JSONObject subscriptionDictionary;
			String tempPlanId = "";
			try {
				subscriptionDictionary = m_subscriptionArray.getJSONObject(i);
				tempPlanId = subscriptionDictionary
						.getString("SubscriptionPlanId");
			} catch (JSONException e) {
				return getBadServerResponseMessage();
			}
			// m_selectedPlanId is never null. It starts as "" and is only set from string
			// arguments.
			if (m_selectedPlanId.equals(tempPlanId))
				selectedSubscriptionDictionary = subscriptionDictionary;
		}
		// If no plan has that id, the page shows only this text and has no Back link.
		if (selectedSubscriptionDictionary == null) {
			// None were found
			return "Error: Subscription not found";
		}

		String strConfirm = "";
		strConfirm += "<section>";
		strConfirm += "<h2 class=\"panel-title text-center\" role=\"heading\">";
		strConfirm += "Confirm Selection";
		strConfirm += "</h2>";
		strConfirm += "<div>";
		strConfirm += "<table class=\"table table-striped table-bordered\">";
		strConfirm += "<thead>";
		strConfirm += "<tr>";
		strConfirm += "<th scope=\"col\">Plan</th>";
		strConfirm += "<th scope=\"col\">Active</th>";
		strConfirm += "<th scope=\"col\">Availability</th>";
		strConfirm += "<th scope=\"col\">Expiration</th>";
		strConfirm += "</tr>";
		strConfirm += "</thead>";
		strConfirm += "<tbody>";

		// The row is not selectable and uses number 0, because no checkbox is drawn.
		strConfirm += generateSubscriptionTableRow(selectedSubscriptionDictionary,
				false, 0);

		strConfirm += "</tbody>";
		strConfirm += "</table>";
		strConfirm += "</div>";
		strConfirm += "<center>";
		strConfirm += "<a href=\"#\" onClick=\"JavascriptConfirmSubscription()\" type=\"button\" class=\"btn btn-black\" role=\"button\"><span class=\"text-gold\">OK</a><br>";
		strConfirm += "<a href=\"#\" onClick=\"JavascriptChooseAPlan()\">Back</a>";
		strConfirm += "</center>";
		strConfirm += "</section>";
		return strConfirm;
	}

	@Override
	public void onClick(View v) {
		// Every view that uses this listener is given an Integer tag in addBottomNav or
		// addButtonsToSubviewBar.
		Integer tag = (Integer) v.getTag();
		switch (tag) {
		case TAG_BUTTON_FIX_SUMMARY:
		case TAG_BUTTON_DIAGNOSTIC_INFO:
		case TAG_BUTTON_GENERAL_INFO:
		case TAG_BUTTON_VERIFIED_FIX:
		case TAG_BUTTON_RELATED_ARTICLES:
		case TAG_BUTTON_STAYING_HEALTHY:
			setPageButtonPressed(tag);
			break;
		case TAG_BUTTON_LEFT_ARROW:
			leftButtonPressed();
			break;
		case TAG_BUTTON_RIGHT_ARROW:
			rightButtonPressed();
			break;
		case TAG_BUTTON_PURCHASE_MORE:
			centerButtonPressed();
			break;
		default:
			break;
		}
	}

	// Start an in-app purchase of the given product
	private void sendBuyRequestToStoreKit(String strProductId) {
		// The purchase helper takes over from here. Its result comes back through
		// onActivityResult.
		m_innovaPurchase.Purchase(strProductId);
	}

	@JavascriptInterface
	public void viewArticle(int articleNum) {
		// Runs on the bridge thread, so it only records the index and page. The redraw happens on
		// the UI thread through m_handler.
		m_relatedArticleNum = articleNum;
		m_displayPage = INNOVA_FIX_PAGE_ARTICLE;
		m_handler.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
	}

	@JavascriptInterface
	public void viewVideo(int videoNum) {
		// Reuses m_relatedArticleNum as the video index. updateWebView then sends this page to the
		// VideoView.
		m_relatedArticleNum = videoNum;
		m_displayPage = INNOVA_FIX_PAGE_VIDEO;
		m_handler.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
	}

	// ////////// JAVASCRIPT CALLS /////////////
	@JavascriptInterface
	public void JavascriptBuyNewPlan() {
		// Switches to the page with the buy buttons.
		m_displayPage = INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS2;
		m_handler
				.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
	}

	@JavascriptInterface
	public void JavascriptBuyVR1() {
		// Each buy wrapper passes one fixed product identifier to the purchase helper.
		sendBuyRequestToStoreKit("970006");
	}

	@JavascriptInterface
	public void JavascriptBuyVM1() {
		sendBuyRequestToStoreKit("970007");
	}

	@JavascriptInterface
	public void JavascriptBuyVM2() {
		sendBuyRequestToStoreKit("970008");
	}

	@JavascriptInterface
	public void JavascriptBuyVM3() {
		sendBuyRequestToStoreKit("970009");
	}

	/**
	 * Moves to the confirm page only when a plan has been picked. Otherwise it shows an error
	 * dialog.
	 */
	@JavascriptInterface
	public void JavascriptShowConfirmSelection() {
		// Make sure something was selected
		if (!m_selectedPlanId.equals(""))
		{
			m_displayPage = INNOVA_FIX_PAGE_CONFIRM_SELECTION;
			m_handler
					.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
		} else {
			// Prompt, on the UI thread: the page calls this on the bridge thread
			runOnUiThread(new Runnable() {
				public void run() {
					// A dialog must be built on the UI thread, which is why runOnUiThread wraps
					// it.
					AlertDialog.Builder builder = new AlertDialog.Builder(InnovaDiagnosticFixActivity.this);
					builder.setTitle("Error").setMessage("You must select a subscription to continue.")
							.setPositiveButton(getString(R.string.ok), null).create().show();
				}
			});
		}
	}

	@JavascriptInterface
	public void JavascriptSubscriptionOptions() {
		// Returns to the first options page.
		m_displayPage = INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS1;
		m_handler
				.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
	}

	/**
	 * Holds a plan id that was picked in the table or set after a purchase. "" means nothing has
	 * been chosen.
	 */
	private String m_selectedPlanId = "";

	@JavascriptInterface
	public void JavascriptRowPicked(String subscriptionId) {
		// Only stores the id. The page's own script has already updated the checkboxes, so no
		// redraw is needed.
		m_selectedPlanId = subscriptionId;
	}

	@JavascriptInterface
	public void JavascriptConfirmSubscription() {
		// The add request is posted, so callAddVehicleToSubscription runs on the UI thread.
		m_handler
				.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION);
	}

	@JavascriptInterface
	public void JavascriptChooseAPlan() {
		// Opens the table of existing plans.
		m_displayPage = INNOVA_FIX_PAGE_SUBSCRIBE_TO_EXISTING;
		m_handler
				.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_UPDATE_WEB_VIEW);
	}

	/**
	 * The bridge methods and CheckPurchasesThread run off the UI thread, and this handler runs
	 * their work on the thread it was created on. Each message code maps to one method call.
	 */
	public class InnovaDiagnosticFixHandler extends Handler {
		public static final int MESSAGE_UPDATE_WEB_VIEW = 1;
		public static final int MESSAGE_LAUNCH_STAYING_HEALTHY = 2;
		public static final int MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION = 3;
		public static final int MESSAGE_CHECK_OUTSTANDING_PURCHASES = 4;

		@Override
		public void handleMessage(Message msg) {
			// A message code that is not listed here is ignored.
			if (msg.what == MESSAGE_UPDATE_WEB_VIEW) {
				updateWebView();
			} else if (msg.what == MESSAGE_LAUNCH_STAYING_HEALTHY) {
				launchStayingHealthy();
			} else if (msg.what == MESSAGE_CALL_ADD_VEHICLE_TO_SUBSCRIPTION) {
				callAddVehicleToSubscription();
			} else if (msg.what == MESSAGE_CHECK_OUTSTANDING_PURCHASES) {
				// The purchase check is posted here by CheckPurchasesThread once billing reports
				// that it is ready.
				m_innovaPurchase.checkForOutstandingPurchases();
			}
		}
	}

	@JavascriptInterface
	public void JavascriptViewVehicleDetails() {
		// Launching an activity is posted to the UI thread rather than done on the bridge thread.
		m_handler
				.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_LAUNCH_STAYING_HEALTHY);
	}

	/**
	 * Comes from the launching intent. It is sent when the vehicle is added to a plan and passed
	 * to the details screen.
	 */
	private String m_innovaVehicleId = null;

	/**
	 * Returns Report.GeneralInformation.ReportId, or "" when any level is missing.
	 */
	private String parseReportId() {
		String strReportId = "";
		try {
			strReportId = m_reportDictionary
					.getJSONObject("Report").getJSONObject("GeneralInformation")
					.getString("ReportId");
		} catch (JSONException e) {
		}
		return strReportId;
	}

	@JavascriptInterface
	public void JavascriptRedirectInnova() {
		// Opens the fixed web address with ACTION_VIEW, so the system picks the app that handles
		// it.
		Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pelrino.com"));
		startActivity(helpIntent);
	}

	/**
	 * Called from the page's erase link. The work is moved to the UI thread so that dialogs can be
	 * shown.
	 */
	@JavascriptInterface
	public void clearCodes() {
		// Ask user for confirmation, on the UI thread: the page calls this on the bridge thread
		runOnUiThread(new Runnable() {
			public void run() {
				// With no vehicle connection, only an error dialog is shown and nothing is erased.
				if (!MainActivity.IsConnected()) {
					new AlertDialog.Builder(InnovaDiagnosticFixActivity.this)
					    .setTitle("Error")
					    .setMessage(getString(R.string.innova_clear_codes_not_connected))
					    .setPositiveButton(getString(R.string.ok), null).setIcon(R.drawable.ic_dialog_alert)
					    .create().show();
				} else {
					new AlertDialog.Builder(InnovaDiagnosticFixActivity.this)
					    .setTitle("Warning")
					    .setMessage(getString(R.string.innova_clear_codes))
					    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
							    // The busy dialog is shown before the native clear call.
							    // onCodesWereCleared dismisses it.
							    showBusyIndicatorForClearCodes();
							    MainActivity.JniCall(JniCallObject.METHOD_CLEAR_CODES, null);
						    }
					    }).setNegativeButton(getString(R.string.no), null).setIcon(R.drawable.ic_dialog_alert)
					    .create().show();
				}
			}
		});
	}

	/**
	 * Must run on the UI thread, since it dismisses one dialog and shows another. The Boolean
	 * result is unboxed in the test below.
	 */
	public void onCodesWereCleared(Boolean result) {
		hideBusyIndicatorForClearCodes();

		String strTitle;
		String strMessage;
		// A false result is reported as the request having been sent, not as a failure to erase.
		if (result) {
			strTitle = "Success";
			strMessage = "Erase diagnostic data was successful.";
		} else {
			strTitle = "Failure";
			strMessage = "Erase diagnostic data request was sent to the vehicle's computer.";
		}
		new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMessage)
				.setPositiveButton(getString(R.string.ok), null).create().show();
	}

	/**
	 * Each call makes a new dialog and replaces the field's earlier reference.
	 */
	private void showBusyIndicatorForClearCodes() {
		m_progressDialogClearCodes = new ProgressDialog(this);
		// Cancelable, so the user can close the dialog before the result arrives.
		m_progressDialogClearCodes.setCancelable(true);
		m_progressDialogClearCodes.setMessage("Erasing diagnostic data...");
		m_progressDialogClearCodes.show();
	}

	/**
	 * The null check covers a result that arrives before any erase was started from this screen.
	 */
	private void hideBusyIndicatorForClearCodes() {
		if (m_progressDialogClearCodes != null)
			m_progressDialogClearCodes.dismiss();
	}

	// //////////////// STOREKIT ///////////////////////////

	private InnovaPurchase m_innovaPurchase;

	/**
	 * This is the request code whose results are passed to the purchase helper. Other codes are
	 * ignored here.
	 */
	private static final int TAG_PURCHASE_FINISHED = 1;

	/**
	 * Makes sure the purchase check runs only on the first onResume of this instance.
	 */
	boolean m_didCheckPurchases = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (requestCode == TAG_PURCHASE_FINISHED && m_innovaPurchase != null) {
			// The helper finishes the purchase flow from the result data.
			m_innovaPurchase.onPurchaseResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Waits off the UI thread until billing is ready. It then posts the purchase check, so the
	 * check runs on the UI thread.
	 */
	private class CheckPurchasesThread extends Thread {
		@Override
		public void run() {
			// Wait until billing client is ready, then check purchases
			while (!m_innovaPurchase.isReady()) {
				try {
					// The readiness check is repeated once a second. An interrupt is ignored and
					// the loop keeps waiting.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
			// Goes through m_handler, because this code runs on the worker thread.
			m_handler
					.sendEmptyMessage(InnovaDiagnosticFixHandler.MESSAGE_CHECK_OUTSTANDING_PURCHASES);
		}
	}

	/**
	 * Opens the details screen with the vehicle id and mileage. The mileage is taken from the
	 * report, or the cached value is kept when the report lacks it.
	 */
	private void launchStayingHealthy() {
		Intent intent = new Intent(this, InnovaStayingHealthyActivity.class);
		// The report holds the mileage even when its General Information page was not shown
		try {
			// On failure m_mileage keeps its cached value, which is 0 if nothing ever set it.
			m_mileage = m_reportDictionary.getJSONObject("Report")
					.getJSONObject("GeneralInformation").getInt("Mileage");
		} catch (JSONException e) {
		}
		// If we already have Mileage, don't ask for it again
		boolean promptForMileage = false;
		// The prompt flag is always false, so the details screen gets the mileage extra directly.
		intent.putExtra("promptMileage", promptForMileage);
		// Also pass mileage just in case we don't prompt for it
		intent.putExtra("mileage", m_mileage);
		intent.putExtra("innovaVehicleId", m_innovaVehicleId);
		startActivity(intent);
	}

	/**
	 * Handles server replies by request code. 23 loads the subscription list and picks a page, 24
	 * is followed by a report request, and 5 replaces the report.
	 */
	@Override
	public void innovaServerDidRespond(int request, int jsonResult, JSONObject responseObject,
			JSONArray responseArray) {
		// This reply re-enables the subscription button, stores the list and checks whether any
		// plan still has room.
		if (request == 23) {
			m_isEnabledSubscribeButton = true;
			m_subscriptionArray = responseArray;
			boolean isAvailablePlan = false;
			// If the array is null, the flag is reset but the page stays unchanged.
			if (m_subscriptionArray != null) {
				for (int i = 0; i < m_subscriptionArray.length(); i++) {
					JSONObject subscriptionDictionary;
					try {
						subscriptionDictionary = m_subscriptionArray
								.getJSONObject(i);
						int allowedVehicleCount = subscriptionDictionary
								.getInt("AllowedVehicleCount");
						JSONArray addedVehicles = subscriptionDictionary
								.getJSONArray("AddedVehicles");
						// Room exists when fewer vehicles are added than allowed. For example, 2
						// added of 5 allowed is enough to stop the search.
						if (addedVehicles.length() < allowedVehicleCount) {
							isAvailablePlan = true;
							break;
						}
					} catch (JSONException e) {
						// A bad entry shows an error dialog and the scan continues, so several bad
						// entries show several dialogs.
						new AlertDialog.Builder(this)
								.setTitle("Error")
								.setMessage(
										"There was an error getting your subscription information. Please try again.")
								.setPositiveButton(getString(R.string.ok), null)
								.setIcon(R.drawable.ic_dialog_alert).create().show();
						continue;
					}
				}
				// A plan with room leads to the choice between existing and new plans. Otherwise
				// the buy page is shown.
				if (isAvailablePlan) {
					// A plan has room: offer existing plan or new plan
					m_displayPage = INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS1;
					updateWebView();
				} else {
					// No plan has room: go to buy plan page
					m_displayPage = INNOVA_FIX_PAGE_SUBSCRIPTION_OPTIONS2;
					updateWebView();
				}
			}
		} else if (request == 24) {
			// Vehicle was added, now make another request to get our report
			InnovaAccountClient.sharedInstance().setDelegate(this);
			// After the add succeeds, this activity registers again and asks for a fresh report
			// with the client's stored parameters. The answer arrives as request 5.
			InnovaAccountClient.sharedInstance().setDisplayActivity(this);
			InnovaAccountClient
					.sharedInstance()
					.callRequestPPEReport(
							InnovaAccountClient.sharedInstance()
									.getParamsPPEReport());
		} else if (request == 5) {
			// The new report replaces the current one whole, and the pages are rebuilt from it.
			m_reportDictionary = responseObject;
			if (m_reportDictionary != null) {
				refreshReport();
			} else {
				new AlertDialog.Builder(this).setTitle("Error")
						.setMessage(getBadServerResponseMessage())
						.setPositiveButton(getString(R.string.ok), null)
						.setIcon(R.drawable.ic_dialog_alert).create().show();
			}
		}
	}

	@Override
	public void innovaServerDidError(int request) {
		// Only the subscription-list request re-enables the button. Errors for other requests are
		// ignored here.
		if (request == 23) {
			m_isEnabledSubscribeButton = true;
		}
	}

	/**
	 * configureReport may change the report type, the tabs and the starting page. updateWebView
	 * then draws the result.
	 */
	private void refreshReport() {
		// m_reportDictionary now has our new report stored in it. Be sure to
		// still query proper report type and adjust tabs as needed
		configureReport();
		updateWebView();
	}

	private void askUserToSubscribeToNewPlan(final String productId) {
		// Only offered when a product id is given and no subscription query is pending.
		if (productId != null && m_isEnabledSubscribeButton) {
			// The purchased product id becomes the selected plan id that is sent with the add
			// request.
			m_selectedPlanId = productId;
			String strVehicle = getVehicleDescription();
			String strMessage = "Would you like to subscribe your "
					+ strVehicle + " to this plan?";
			new AlertDialog.Builder(this).setTitle("Item Purchased").setMessage(strMessage)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Adds the vehicle straight away, without going through the table of
							// plans.
							callAddVehicleToSubscription();
						}
					}).setNegativeButton(getString(R.string.no), null).create().show();
		}
	}

	/**
	 * The delegate is registered before the call, so the reply reaches innovaServerDidRespond as
	 * request 24.
	 */
	private void callAddVehicleToSubscription() {
		InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);
		// Sends the vehicle id from the intent and the plan chosen in the table or after a
		// purchase.
		InnovaAccountClient.sharedInstance().callVehicleAddToSubscription(
				m_innovaVehicleId, m_selectedPlanId);
	}

	/**
	 * Builds "year make model engine" from GeneralInformation. If any field is missing, it falls
	 * back to the word "vehicle".
	 */
	private String getVehicleDescription() {
		String strVehicle = "vehicle";
		try {
			JSONObject reportDictionary = m_reportDictionary
					.getJSONObject("Report");
			JSONObject generalInfoDictionary = reportDictionary
					.getJSONObject("GeneralInformation");
			// getString also accepts a numeric Year and returns its text form.
			String strYear = generalInfoDictionary.getString("Year");
			String strMake = generalInfoDictionary
					.getString("Make");
			String strModel = generalInfoDictionary
					.getString("Model");
			String strEngine = generalInfoDictionary
					.getString("Engine");
			strVehicle = strYear + " " + strMake + " " + strModel + " "
					+ strEngine;
		} catch (JSONException e) {
		}
		return strVehicle;
	}

	/**
	 * Handles a completed purchase in two independent steps: a prompt when a product id is given,
	 * and consumption when a token is given.
	 */
	@Override
	public void onSubscriptionAdded(final String productId, final String innovaConsumePurchaseToken) {
		// Prompt user with purchase complete and our choices
		if (productId != null && !productId.equals("")) {
			// The OK button leads to the offer to add the vehicle to the new plan.
			new AlertDialog.Builder(this).setTitle("Item Purchased")
					.setMessage("Your purchase has completed.")
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							askUserToSubscribeToNewPlan(productId);
						}
					}).create().show();
		}

		// The token is consumed straight away. This does not wait for the user to answer the
		// dialogs above.
		if (innovaConsumePurchaseToken != null && !innovaConsumePurchaseToken.equals("")) {
			// Consume
			m_innovaPurchase.consumePurchaseToken(innovaConsumePurchaseToken);
		}
	}
}
