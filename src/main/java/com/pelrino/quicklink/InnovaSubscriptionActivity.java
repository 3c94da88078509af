/*
 * Fetches the vehicle's available subscriptions from the shared Innova account client and renders
 * them as an HTML page in a WebView. onCreate registers this activity as the client's delegate and
 * display activity, then starts the request. The answer comes back through innovaServerDidRespond,
 * which hands a successful array to updateWebView. The page is built by concatenating header,
 * script, body and subscription fragments, and generateSubscriptions makes four passes over the
 * same array to group plans by type and by active state. mBadEntryReported is shared across those
 * passes so that a malformed entry raises a single error dialog per rendered page.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------
public class InnovaSubscriptionActivity extends PPE_Activity implements InnovaAccountClient.InnovaAccountClientDelegate
// ------------------------------------------------------------------------------------------
{
	/**
	 * Zeroes the body margin and padding so the page content starts at the WebView's edges.
	 */
	private static final String STYLE_BODY = "<style>body { margin: 0px; padding: 0px }</style>";

	/**
	 * CSS for elements with class "button"; generateHtmlHeaders embeds it in the page head.
	 */
	private static final String STYLE_BUTTON_STRING =
		"<style>.button " +
		"{-moz-box-shadow:inset 0px 1px 0px 0px #f29c93;-webkit-box-shadow:inset 0px 1px 0px 0px #f29c93;" +
		"box-shadow:inset 0px 1px 0px 0px #f29c93;background-color:#fe1a00;-moz-border-radius:6px;" +
		"-webkit-border-radius:6px;border-radius:6px;border:1px solid #d83526;display:inline-block;" +
		"color:#ffffff;font-size:15px;font-weight:normal;padding:6px 24px;text-decoration:none;" +
		"text-shadow:1px 1px 0px #b23e35;}.button:hover " +
		"{background-color:#ce0100;text-decoration:none}.button:active " +
		"{position:relative;top:1px;}</style>";

	/**
	 * Set once a malformed entry has shown the error dialog. updateWebView resets it before each
	 * page build, so each new response can report once.
	 */
	private boolean mBadEntryReported = false;


	// --------------------------------------------------------------------------------------
	public InnovaSubscriptionActivity()
	// --------------------------------------------------------------------------------------
	{
	}

	// --------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	// --------------------------------------------------------------------------------------
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.innova_subscription);
		
    	// Registering before the request lets innovaServerDidRespond receive the reply to the call
    	// started below.
    	InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);
		InnovaAccountClient.sharedInstance().callVehicleAvailableSubscriptions();
	}

	// --------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	// --------------------------------------------------------------------------------------
	{
		super.onPause();

		if (isFinishing())
		{
			// set references to null so we don't have bad pointers
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}

	// --------------------------------------------------------------------------------------
	private void showBadServerResponseMessage()
	// --------------------------------------------------------------------------------------
	{
		new AlertDialog.Builder(InnovaSubscriptionActivity.this)
			.setTitle("ERROR")
			.setMessage("The Innova server returned an invalid response. Please submit your report again.")
			.setPositiveButton(getString(R.string.ok), null)
			.create().show();
	}

	// --------------------------------------------------------------------------------------
	private void updateWebView(JSONArray responseArray)
	// --------------------------------------------------------------------------------------
	{
		// Reset before getHtml runs, because generateSubscriptionInformation reads and sets this
		// flag while the page is built.
		mBadEntryReported = false;
		String htmlString = getHtml(responseArray);

    	WebView webView = (WebView) findViewById(R.id.webview);
    	// The base URL points at the app's asset folder, so the relative css/ and js/ paths in the
    	// head resolve to bundled files.
    	webView.loadDataWithBaseURL("file:///android_asset/InnovaDiagPage/", htmlString, "text/html", "utf-8", null);
	}

	// --------------------------------------------------------------------------------------
	private String getHtml(JSONArray responseArray)
	// --------------------------------------------------------------------------------------
	{
		String htmlString = "";

		// Order matters: the fragments open html and head, then body, then the plan sections, then
		// close body and html.
		htmlString += generateHtmlHeaders();
		htmlString += generateStartScriptsHtml();
		htmlString += generateHtmlBody();
		htmlString += generateSubscriptions(responseArray);
		htmlString += generateHtmlBodyEnd();
		htmlString += generateHtmlEnd();

		return htmlString;
	}

	// --------------------------------------------------------------------------------------
	private String generateHtmlHeaders()
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "<html><head>";
		strHtml += "<meta charset=\"utf-8\">";
		strHtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
		strHtml += "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/quicklink.ui.min.css\">";
		strHtml += "<style>table { font-size: 80%; }</style>";
		strHtml += STYLE_BODY;
		strHtml += STYLE_BUTTON_STRING;

		strHtml += generateStartScriptsHtml();

		strHtml += "</head>";

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateStartScriptsHtml()
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "<script src=\"js/jquery-2.0.3.min.js\"></script>";
		strHtml += "<script src=\"js/bootstrap.min.js\"></script>";
		strHtml += "<script src=\"js/ui.engine.js\"></script>";

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateHtmlBody()
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "<body bgcolor=#d0d0d0>";

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateSubscriptions(JSONArray responseArray)
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "";

		// Each pass scans the whole array but keeps only one plan type in one state. The page
		// therefore lists active repair plans, inactive repair plans, active management plans,
		// then inactive management plans, and an array of n entries is scanned four times.
		strHtml += generateSubscriptionInformation(responseArray, "Vehicle Repair Plan", true);
		strHtml += generateSubscriptionInformation(responseArray, "Vehicle Repair Plan", false);
		strHtml += generateSubscriptionInformation(responseArray, "Vehicle Management Plan", true);
		strHtml += generateSubscriptionInformation(responseArray, "Vehicle Management Plan", false);

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateSubscriptionInformation(JSONArray responseArray, String strPlanType, boolean isActive)
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "";

		for (int i=0; i<responseArray.length(); i++)
		{
			// Remembered so the catch block can cut off a partly written section for this entry.
			int entryStart = strHtml.length();
			// Subscriptions
			try
			{
				// All five fields are read before the type check, so an entry missing any of them
				// is skipped even if it belongs to another plan type.
				JSONObject jsonObject = responseArray.getJSONObject(i);
				int allowedVehicleCount = jsonObject.getInt("AllowedVehicleCount");
				String typeName = jsonObject.getString("TypeName");
				String startDate = jsonObject.getString("StartDate");
				String endDate = jsonObject.getString("EndDate");
				JSONArray addedVehicles = jsonObject.getJSONArray("AddedVehicles");

				if (typeName.equalsIgnoreCase(strPlanType))
				{
					// Passes only when isActive matches whether StartDate is non-empty. An entry
					// with StartDate "" renders in the inactive pass, where isActive false gives
					// (true) && (true), and is skipped in the active pass, where isActive true
					// gives (false || false). Any non-empty date renders only in the active pass.
					if ((!startDate.equalsIgnoreCase("") || !isActive) && (startDate.equalsIgnoreCase("") || isActive))
					{
						strHtml += "<div>";

						strHtml += "<h3 class=\"text-red\">";
						// Server strings are HTML-encoded, so characters like < or & in them
						// display as text instead of becoming markup.
						strHtml += TextUtils.htmlEncode(typeName);
						strHtml += "</h3>";

						strHtml += "Start Date: " + TextUtils.htmlEncode(startDate) + "<br>";
						strHtml += "Expiration Date: " + TextUtils.htmlEncode(endDate) + "<br>";

						strHtml += "</thead>";
						strHtml += "</table>";

						strHtml += "<table class=\"table table-bordered table-striped\">";
						strHtml += "<thead>";
						strHtml += "<tr>";

						strHtml += "<th class=\"text-center\"></th>";				// Index
						strHtml += "<th class=\"text-center\">VIN</th>";			// VIN
						strHtml += "<th class=\"text-center\">Subscribed Vehicle</th>";		// Year, Make, Model

						strHtml += "</tr>";
						strHtml += "</thead>";

						strHtml += "<tbody>";

						// There is one row per allowed slot, not per added vehicle. With
						// AllowedVehicleCount 3 and one vehicle in AddedVehicles, row 1 shows its
						// VIN and Ymme and rows 2 and 3 get blank cells; vehicles beyond the count
						// are not shown.
						for (int j=0; j<allowedVehicleCount; j++)
						{
							strHtml += "<tr>";

							// Slot numbers are shown 1-based.
							strHtml += "<td>" + (j + 1) + "</td>";
							
							if (addedVehicles.length() > j)
							{
								JSONObject addedVehicle = addedVehicles.getJSONObject(j);
								String strVIN = addedVehicle.getString("Vin");
								String strName = addedVehicle.getString("Ymme");
								
								strHtml += "<td>" + TextUtils.htmlEncode(strVIN) + "</td>";
								strHtml += "<td>" + TextUtils.htmlEncode(strName) + "</td>";
							}
							else
							{
								strHtml += "<td>&nbsp;</td>";
								strHtml += "<td>&nbsp;</td>";
							}

							strHtml += "</tr>";
						}

						strHtml += "</tbody>";

						strHtml += "</table>";

						strHtml += "</div>";
					}	
				}
			}
			catch (JSONException e)
			{
				// A parse error discards only what this entry built. The dialog appears at most
				// once per page.
				strHtml = strHtml.substring(0, entryStart);
				// The same bad entry throws again in each of the four passes, and checking the
				// flag here keeps those repeats silent. The loop then continues with the next
				// entry.
				if (!mBadEntryReported)
				{
					mBadEntryReported = true;
					showBadServerResponseMessage();
				}
				e.printStackTrace();
			}
	
		}

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateHtmlBodyEnd()
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "</body>";

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	private String generateHtmlEnd()
	// --------------------------------------------------------------------------------------
	{
		String strHtml = "</html>";

		return strHtml;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
	// --------------------------------------------------------------------------------------
	{
		// 23: available subscriptions request
		if (function == 23)
		{
			// A non-200 status shows the error dialog; a 200 with a null array leaves the current
			// page unchanged.
			if (status == 200)
			{
				if (jsonResponseArray != null)
					updateWebView(jsonResponseArray);
			}
			else
			{
				showBadServerResponseMessage();
			}
		}
	}

	/**
	 * Errors reported for any function are ignored, and the page stays as it was.
	 */
	@Override
	public void innovaServerDidError(int function) {}
}
