/*
 * Client for an account web API. Each public request method builds a list of form fields (function
 * name, the credentials held, then product info) and passes it to sendRequest, which posts it over
 * HTTPS on a RequestThread. The reply body comes back as a Message to RequestHandler, which parses
 * the XML and shows any server messages one at a time. It then dispatches on the function name to
 * a handler that updates the shared account state and refreshes whichever screen is current.
 * Server-queued actions can trigger follow-up device or purchase listings, so one call may lead to
 * a chain of round trips. State lives in this object's fields and is mirrored to the native layer
 * through MainActivity.JniCall.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Also serves as the cancel listener for the busy indicator shown in sendRequest, so cancelling
 * that dialog lands in onCancel.
 */
public class AccountCallAPI implements DialogInterface.OnCancelListener
{
	/**
	 * Devices registered to the account. Rebuilt from each listdevices reply and trimmed by
	 * removedevice replies; read through getDeviceCount and getAccountDeviceAtPosition.
	 */
	private List<AccountDevice> m_devices = null;
	/**
	 * Purchases from the last listpurchases reply. Logout empties it and getFeatureIsPurchased
	 * scans it.
	 */
	private List<AccountPurchase> m_purchases = null;
	/**
	 * Features offered for sale, replaced on each successful listpurchasablefeatures reply; Logout
	 * leaves it untouched.
	 */
	private List<PurchasableFeature> m_purchasableFeatures = null;
	
	// List of actions to perform - these are populated by UserAction tags returned in the XML response.
	private List<String> m_queuedUserActions = null;
	
	// List of messages sent by server to display to user - these are populated by the UserMessage
	// tags returned in the XML response
	private List<String> m_queuedUserMessages = null;
	
	/**
	 * True once a device list contained this device's uuid or an adddevice call succeeded;
	 * combined with m_receivedDevices in shouldPromptToAddDevice.
	 */
	private boolean m_deviceIsAdded = false;
	/**
	 * Reset by doLogin and set only after a successful listdevices reply, so a list from a
	 * previous login cannot trigger the add-device prompt.
	 */
	private boolean m_receivedDevices = false;

	/**
	 * Set only by a successful login reply and cleared by Logout.
	 */
	private boolean m_isLoggedIn = false;
	/**
	 * Empty means no credentials are held; getNeedsReconnect relies on that.
	 */
	private String m_password = "";
	private String m_username = "";
	private String m_email = "";
	private String m_name = "";
	private String m_company = "";
	private String m_address = "";
	private String m_phone = "";
	private boolean m_optin = false;
	/**
	 * Pending address from ChangeEmail, copied into m_email only when the changeemail reply is
	 * Success.
	 */
	private String m_newEmail = "";
	
	/**
	 * Results are compared with exact, case-sensitive equals. Some handlers test for not-Success
	 * and others for Failure, so a result that is neither string counts as failure in the first
	 * group and as success in the second.
	 */
	private final String STRING_SUCCESS = "Success";
	private final String STRING_FAILURE = "Failure";
	
	private final String STRING_ERROR_MALFORMED_RESPONSE = "Invalid response received from server. Please try again.";
	
	/**
	 * While true, error dialogs, connection alerts and the busy indicator are suppressed, and a
	 * failed login or a missing device leads to Logout instead of an error. Every user-initiated
	 * request method sets it back to false.
	 */
	private boolean m_isSilentLogin = false;
	/**
	 * Handler's no-argument constructor binds it to the Looper of the constructing thread, so
	 * replies are handled on that thread, the UI thread when the object is built there.
	 */
	private RequestHandler m_requestHandler = null;
	
	/**
	 * Starts true and is cleared by a successful login; other classes can change it through the
	 * setter.
	 */
	private boolean m_requiresManagementLogin = true;

	// Handles checks on the main thread
	private AccountHandler m_handler = null;

	/**
	 * Both handlers are created here, so the object must be constructed on a thread that has a
	 * Looper, or Handler construction throws.
	 */
	public AccountCallAPI()
	{
		m_requestHandler = new RequestHandler();
		m_devices = new ArrayList<AccountDevice>();
		m_purchases = new ArrayList<AccountPurchase>();
		m_purchasableFeatures = new ArrayList<PurchasableFeature>();
		m_queuedUserActions = new ArrayList<String>();
		m_queuedUserMessages = new ArrayList<String>();
		
		m_handler = new AccountHandler();
	}
	
	// Include common info with all requests
	void AddProductInfoToRequest(List<NameValuePair> postParameters){
		// Appends six fields after the caller's own: application, version, build_number, a fixed
		// platform of Android, build_type and language. The values are fetched from the native
		// layer on each call. Callers add function and credentials first, so those always come
		// first in the encoded body.
		String application = (String) MainActivity.JniCall(42, null);
		String version = (String) MainActivity.JniCall(41, null);
		String edition_code = (String) MainActivity.JniCall(43, null);
		String buildNumber = (String) MainActivity.JniCall(48, null);
		String language = (String) MainActivity.JniCall(71, null);
        postParameters.add(new BasicNameValuePair("application", application));
        postParameters.add(new BasicNameValuePair("version", version));
        postParameters.add(new BasicNameValuePair("build_number", buildNumber));
        postParameters.add(new BasicNameValuePair("platform", "Android"));
        postParameters.add(new BasicNameValuePair("build_type", edition_code));
        postParameters.add(new BasicNameValuePair("language", language));
	}
	
	public boolean getIsLoggedIn()
	{
		return m_isLoggedIn;
	}
	
	public boolean getRequiresManagementLogin()
	{
		return m_requiresManagementLogin;
	}
	public void setRequiresManagementLogin(boolean setting)
	{
		m_requiresManagementLogin = setting;
	}
	
	public String getUsername()
	{
		return m_username;
	}

	public boolean getNeedsReconnect()
	{
		// The emptiness test is all equalsIgnoreCase("") does here. For example, m_isLoggedIn
		// false with m_password "abc" gives true, while after Logout the empty password gives
		// false.
		return ((m_isLoggedIn == false) && 
			(m_password.equalsIgnoreCase("") == false));
	}
	
	public String getName()
	{
		return m_name;
	}
	public String getEmail()
	{
		return m_email;
	}
	public String getCompany()
	{
		return m_company;
	}
	public String getAddress()
	{
		return m_address;
	}
	public String getPhone()
	{
		return m_phone;
	}
	public boolean getOptin()
	{
		return m_optin;
	}
	
	public int getDeviceCount()
	{
		return m_devices.size();
	}
	public AccountDevice getAccountDeviceAtPosition(int position)
	{
		// The index must lie in 0..getDeviceCount()-1; List.get throws otherwise.
		return m_devices.get(position);
	}
	
	public int getPurchaseCount()
	{
		return m_purchases.size();
	}
	public AccountPurchase getAccountPurchaseAtPosition(int position)
	{
		return m_purchases.get(position);
	}
	
	public boolean getFeatureIsPurchased(String feature_type, String model_years)
	{
		// Linear scan that needs an exact match on both feature type and model years. For example,
		// a purchase for years "2010-2015" does not match a query for "2010-2014".
		for (int x = 0; x < getPurchaseCount(); x++)
		{
			AccountPurchase purchase = getAccountPurchaseAtPosition(x);
			if ((purchase.feature_type.equals(feature_type)) &&
				(purchase.model_years.equals(model_years)))
				return true;
		}
		
		return false;
	}
	public boolean shouldPromptToAddDevice()
	{
		// Prompts only after a login succeeded and a device list has arrived without this device's
		// uuid in it. Before the list arrives it stays false even when logged in.
		if ((m_isLoggedIn) && (m_receivedDevices) && (m_deviceIsAdded == false))
			return true;
		
		return false;
	}
	
	public int getPurchasableFeaturesCount()
	{
		return m_purchasableFeatures.size();
	}
	public PurchasableFeature getPurchasableFeatureAtPosition(int position)
	{
		return m_purchasableFeatures.get(position);
	}
	
	public void Logout()
	{
		// Clears the silent flag so later errors are shown again. Purchasable features and profile
		// fields such as m_username are kept.
		m_isSilentLogin = false;
		m_isLoggedIn = false;
		m_password = "";

		m_devices.clear();
		m_purchases.clear();
		
		// Clear account password
		MainActivity.JniCall(61, new Object[] {""});
		
		// Clear all account purchases
		MainActivity.JniCall(65, new Object[] {0});
		
		// Save Jni settings
		MainActivity.JniCall(69, null);
		
		// Update purchase info
		MainActivity.globalMainActivity.SetIsDashCommandPurchased();
	}
	
	public void SilentLogin()
	{
		// Reads the stored username and password from the native layer. The request is sent only
		// when both are non-empty; otherwise nothing happens and no reply will arrive.
		m_username = (String) MainActivity.JniCall(62, null);
		m_password = (String) MainActivity.JniCall(63, null);
		
		if ( (m_username.equalsIgnoreCase("") == false) &&
			 (m_password.equalsIgnoreCase("") == false) )
		{
			// Set before doLogin so that its isauto field is 1 and sendRequest skips the busy
			// indicator.
			m_isSilentLogin = true;
			doLogin(m_username, m_password);
		}
	}
	
	public void Login(String username, String password)
	{
		// Cleared first so doLogin reports isauto=0 and shows errors and the busy indicator.
		m_isSilentLogin = false;
		doLogin(username, password);
	}
	
	public void AddPurchase(String order_id)
	{
		// Initial capacities are only hints; this list ends with ten fields once
		// AddProductInfoToRequest adds six. Like the other account calls, it sends the credentials
		// currently held, so a login must have set them.
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
		postParameters.add(new BasicNameValuePair("function", "addpurchase"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("orderid", order_id));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void ValidatePurchase(String signed_data, String signature)
	{
		// The signed data and signature are passed through unchanged. The reply is routed to
		// handleValidatePurchasesResponse, which acts only on Success.
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
		postParameters.add(new BasicNameValuePair("function", "validatepurchase"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("signeddata", signed_data));
		postParameters.add(new BasicNameValuePair("signature", signature));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void ValidateWelneRelPurchase(String signed_data, String signature)
	{
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
		// The function string differs from the method name. handleResponseData matches this same
		// string to route the reply to handleValidateWelneRelPurchasesResponse, so the two must
		// change together.
		postParameters.add(new BasicNameValuePair("function", "validateslidemepurchase"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("signeddata", signed_data));
		postParameters.add(new BasicNameValuePair("signature", signature));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void AddDevice(String description)
	{
		m_isSilentLogin = false;

		// This device's uuid, the same value getMyAccountDevice and addDeviceFromXml compare
		// against to decide whether the device is registered.
		String uuid = (String) MainActivity.JniCall(70, null);
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(5);
		postParameters.add(new BasicNameValuePair("function", "adddevice"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("device_uuid", uuid));
		postParameters.add(new BasicNameValuePair("description", description));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void RemoveDevice(int device_id)
	{
		m_isSilentLogin = false;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "removedevice"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		// The id is sent as decimal text. The reply echoes a device_id that
		// handleRemoveDeviceResponse uses to drop the entry.
		postParameters.add(new BasicNameValuePair("device_id", "" + device_id));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void CreateAccount(String username, String password, String email, String name, String company, String address, String phone, boolean optin)
	{
		m_isSilentLogin = false;

		// Credentials are kept before the reply so handleCreateAccountResponse can log in with
		// them once the user confirms, or blank them on failure.
		m_username = username;
		m_password = password;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(9);
		postParameters.add(new BasicNameValuePair("function", "createaccount"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("email", email));
		postParameters.add(new BasicNameValuePair("name", name));
		postParameters.add(new BasicNameValuePair("company", company));
		postParameters.add(new BasicNameValuePair("address", address));
		postParameters.add(new BasicNameValuePair("phone", phone));
		// Booleans travel as "1" or "0", and AddAccountInformation reads optin back with the same
		// mapping.
		postParameters.add(new BasicNameValuePair("optin", "" + (optin ? "1" : "0")) );
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void EditDetails(String name, String company, String address, String phone, boolean optin)
	{
		m_isSilentLogin = false;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(8);
		postParameters.add(new BasicNameValuePair("function", "editdetails"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("name", name));
		postParameters.add(new BasicNameValuePair("company", company));
		postParameters.add(new BasicNameValuePair("address", address));
		postParameters.add(new BasicNameValuePair("phone", phone));
		postParameters.add(new BasicNameValuePair("optin", "" + (optin ? "1" : "0")) );
		AddProductInfoToRequest(postParameters);
		// Local copies change before the reply arrives and are not reverted when the result is not
		// Success, so the getters show the edited values either way.
		m_name = name;
		m_company = company;
		m_address = address;
		m_phone = phone;
		m_optin = optin;
		
		sendRequest(postParameters);
	}
	
	public void RedeemCoupon(String coupon)
	{
		m_isSilentLogin = false;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "redeemcoupon"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("coupon", coupon));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void ListPurchasableFeatures()
	{
		m_isSilentLogin = false;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
		postParameters.add(new BasicNameValuePair("function", "listpurchasablefeatures"));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	public void ChangePassword(String new_password)
	{
		m_isSilentLogin = false;
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "changepassword"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("new_password", new_password));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
		
		// The request above still authenticates with the old password, and the new one is held
		// locally. handleChangePasswordResponse then either saves it to the native layer or
		// restores the stored old one on Failure.
		m_password = new_password;
	}
	
	public void ChangeEmail(String new_email)
	{
		m_isSilentLogin = false;
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "changeemail"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		postParameters.add(new BasicNameValuePair("email", new_email));
		AddProductInfoToRequest(postParameters);
		// Held aside until handleChangeEmailResponse sees Success; m_email keeps the old address
		// otherwise.
		m_newEmail = new_email;
		sendRequest(postParameters);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Internal logic
	
	private void doLogin(String username, String password)
	{
		// Cleared before every login so shouldPromptToAddDevice waits for a fresh device list.
		m_receivedDevices = false;
		
		m_username = username;
		m_password = password;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "login"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		// Reflects how the login was started: SilentLogin sets the flag, giving 1, and Login
		// clears it, giving 0.
		postParameters.add(new BasicNameValuePair("isauto", "" + (m_isSilentLogin ? "1" : "0") ));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	/**
	 * Reached only through a queued RefreshDevices user action.
	 */
	private void ListDevices()
	{
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
		postParameters.add(new BasicNameValuePair("function", "listdevices"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	/**
	 * Reached only through a queued RefreshPurchases user action. The reply rebuilds the purchase
	 * list and the native purchase state.
	 */
	private void ListPurchases()
	{
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("function", "listpurchases"));
		postParameters.add(new BasicNameValuePair("username", m_username));
		postParameters.add(new BasicNameValuePair("password", m_password));
		AddProductInfoToRequest(postParameters);
		sendRequest(postParameters);
	}
	
	/**
	 * Filled by handleResponseXml from the PPE element's ApiResponse and Result attributes and its
	 * ResponseData child. It is carried through the user-message dialogs so dispatch can happen
	 * after the last one closes; responseDataNode stays null when the reply has no ResponseData
	 * child.
	 */
	private class ResponseDataInformation
	{
		String function;
		String result;
		org.w3c.dom.Node responseDataNode;
	}
	
	private class RequestHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the handler's thread for every reply and hides the indicator that
			// sendRequest showed. what is 0 only for the failure messages posted from
			// RequestThread's catch blocks; otherwise it carries the HTTP status, which is never
			// 0.
			MainActivity.currentActivity.HideCancelableBusyIndicatorInActivity();
			
			if (msg.what == 0)
			{
				// No response
				
			}
			else
			{
				// Get response data
				connectionDidFinishLoading(msg.what, (String) msg.obj);
			}
		}
		
		/**
		 * The status is passed but not consulted; all handling depends on the XML body.
		 */
		void connectionDidFinishLoading(int status, String response_str)
		{
			// Handle response
			handleResponseXml(response_str);
		}
		
		/**
		 * Parses the whole reply string into a DOM. Any parser, I/O or DOM exception is logged and
		 * yields null, which handleResponseXml reports as a malformed response. If the parser
		 * rejects the DOCTYPE feature, that exception is swallowed and parsing continues without
		 * it.
		 */
		private Document getDomElement(String xml)
		{
			DocumentBuilder db = null;
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so no external entities get resolved
			try
			{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			try
			{
				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
		        is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
			} catch (ParserConfigurationException e){
				Log.e("Error: ", e.getMessage());
				return null;
			} catch (SAXException e){
				Log.e("Error: ", e.getMessage());
			    return null;
			} catch (IOException e){
				Log.e("Error: ", e.getMessage());
			    return null;
			} catch (DOMException e){
				Log.e("Error: ", e.getMessage());
				return null;
			}
			
			return doc;
		}
		
		private String getFirstChildNodeValue(Node node)
		{
			// For an element with text content this is that text. For example, <phone>555</phone>
			// yields "555" and <phone/> yields "", while a first child that is itself an element
			// yields null.
			Node child = node.getFirstChild();
			if (child != null)
				return child.getNodeValue();
			
			
			return "";
		}
		
		void showServerError(String errorMessage)
		{
			// Nothing is shown while a silent login is in progress; the OK button just cancels the
			// dialog.
			if (m_isSilentLogin == false)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage(errorMessage);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
				alertDialog.show();
			}
		}
		
		void handleLoginResponse(String result, Node responseData)
		{
			// On success the account details are parsed from ResponseData and the credentials are
			// written to the native layer before any screen changes.
			if (result.equals(STRING_SUCCESS))
			{
				m_isLoggedIn = true;
				setRequiresManagementLogin(false);
				AddAccountInformation(responseData);
				
				// Save Jni Settings
				MainActivity.JniCall(60, new Object[] {m_username});
				MainActivity.JniCall(61, new Object[] {m_password});
				MainActivity.JniCall(67, null);
				
				// Which screen follows depends on the current activity. The login screen closes
				// and, for login type 1, opens the manage screen; the create screen closes; the
				// account screen lays itself out again.
				if (MainActivity.IsCurrentClass("AccountLoginActivity"))
				{
					MainActivity.currentActivity.finish();
					if (((AccountLoginActivity) MainActivity.currentActivity).getLoginType() == 1)
					{
						Intent intent = new Intent(MainActivity.currentActivity, AccountManageActivity.class);
						MainActivity.currentActivity.startActivity(intent);
					}
				}
				else if (MainActivity.IsCurrentClass("AccountCreateActivity"))
					MainActivity.currentActivity.finish();
				else if (MainActivity.IsCurrentClass("AccountActivity"))
					((AccountActivity) MainActivity.currentActivity).Layout();
				
				// Save username
				File extPath = Environment.getExternalStorageDirectory();
				// The username is also written as raw bytes in the platform default charset to a
				// text file at the root of external storage. Write errors are ignored and do not
				// affect the login.
				File file = new File(extPath.getPath() + "/dashcommand_user.txt");
				try
				{
					FileOutputStream fOut = new FileOutputStream(file);
					byte[] usernameBuffer = m_username.getBytes();
					
					fOut.write(usernameBuffer);
					fOut.flush();
					fOut.close();
				}
				catch (IOException e)
				{
				}
			}
			else
			{
				// A silent login that fails logs out fully and shows the evaluation-mode message.
				// An interactive failure instead puts back the credentials stored natively,
				// undoing what doLogin overwrote.
				if (m_isSilentLogin)
				{
					Logout();
					MainActivity.globalMainActivity.ShowEvalModeMessage("");
				}
				else
				{
					// Restore the saved account info
					m_username = (String) MainActivity.JniCall(62, null);
					m_password = (String) MainActivity.JniCall(63, null);
				}
			}
		}
		
		/**
		 * Routes by the ApiResponse string. addpurchase and any function not listed here are
		 * ignored, though queued user actions still run afterwards.
		 */
		void handleResponseData(String function, String result, Node responseData)
		{
			// Got good response, handle the result
			if (function.equals("login"))
				handleLoginResponse(result, responseData);
			else if (function.equals("listdevices"))
				handleListDevicesResponse(result, responseData);
			else if (function.equals("createaccount"))
				handleCreateAccountResponse(result, responseData);
			else if (function.equals("editdetails"))
				handleEditDetailsResponse(result, responseData);
			else if (function.equals("adddevice"))
				handleAddDeviceResponse(result, responseData);
			else if (function.equals("removedevice"))
				handleRemoveDeviceResponse(result, responseData);
			else if (function.equals("addpurchase"))
			{
				// Do nothing
			}
			else if (function.equals("listpurchasablefeatures"))
				handleListPurchasableFeaturesResponse(result, responseData);
			else if (function.equals("listpurchases"))
				handleListPurchasesResponse(result, responseData);
			else if (function.equals("validatepurchase"))
				handleValidatePurchasesResponse(result, responseData);
			else if (function.equals("validateslidemepurchase"))
				handleValidateWelneRelPurchasesResponse(result, responseData);
			else if (function.equals("changepassword"))
				handleChangePasswordResponse(result, responseData);
			else if (function.equals("changeemail"))
				handleChangeEmailResponse(result, responseData);
			else if (function.equals("redeemcoupon"))
				handleRedeemCouponResponse(result, responseData);
		}
		
		/**
		 * Shows queued messages one dialog at a time. Each dialog's cancel listener, fired when OK
		 * cancels it, calls back here for the next, and the empty queue finally triggers
		 * PostHandleResponseXML. With two messages queued, dispatch happens only after the second
		 * dialog closes.
		 */
		void showNextUserMessage(final ResponseDataInformation rdi)
		{
			if (m_queuedUserMessages.size() == 0)
				PostHandleResponseXML(rdi);
			else {
				String message = m_queuedUserMessages.get(0);
				m_queuedUserMessages.remove(0);
				
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
				alertDialog.setTitle("");
				alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
				
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showNextUserMessage(rdi);
					}
				});
				alertDialog.show();
			}
		}
		
		
		/**
		 * Pops one action per call. RefreshDevices or RefreshPurchases sends a new request, whose
		 * reply runs PostHandleResponseXML and pops the next action, so queued actions run one
		 * round trip at a time. Unknown actions are skipped by recursion: a queue of [X,
		 * RefreshPurchases] discards X and sends listpurchases.
		 */
		void handleUserAction()
		{
			if (m_queuedUserActions.size() == 0)
			{
				// No user actions
				return;
			}
			
			String action = m_queuedUserActions.get(0);
			m_queuedUserActions.remove(0);
			
			if (action.equals("RefreshDevices"))
				ListDevices();
			else if (action.equals("RefreshPurchases"))
				ListPurchases();
			else
				// Unrecognized action, move on to the next
				handleUserAction();
		}
		
		/**
		 * Returns null after the last sibling. The catch maps an IndexOutOfBoundsException from
		 * the DOM to the same end-of-list result.
		 */
		Node getNextSibling(Node element)
		{
			Node node = null;
			
			try {
				node = element.getNextSibling();
			} catch (IndexOutOfBoundsException e){
				node = null;
			}
			
			return node;
		}
		
		/**
		 * Returns null when the node has no attributes, as with a text node, or lacks the named
		 * one.
		 */
		String getAttributeValue(Node element, String attributeName)
		{
			NamedNodeMap attributes = element.getAttributes();
			if (attributes == null)
				return null;
			Node attributeNode = attributes.getNamedItem(attributeName);
			if (attributeNode == null)
				return null;
			
			return attributeNode.getNodeValue();
		}
		
		/**
		 * Parses the reply, finds the top-level PPE element, reads its two attributes, then walks
		 * its children into the message and action queues and the response-data slot. Any failure
		 * shows one malformed-response error and stops before dispatch.
		 */
		void handleResponseXml(String response_xml)
		{
			Document doc = getDomElement(response_xml);
			if (doc == null)
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}
			
			Node element = doc.getFirstChild();
			// Skips leading top-level nodes, such as comments or processing instructions, until
			// one named PPE.
			while ( element != null && (element.getNodeName().equals("PPE") == false) )
			{
				element = getNextSibling(element);
			}

			if (element == null)
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}

			if (element.getNodeName().equals("PPE") == false)
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}
			
			ResponseDataInformation rdi = new ResponseDataInformation();
			
			// Get the API response
			rdi.function = getAttributeValue(element, "ApiResponse");
			rdi.result = getAttributeValue(element, "Result");
			if ( (rdi.function == null) || (rdi.result == null) )
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}
			
			// Handle sub elements
			element = element.getFirstChild();
			// Every direct child must be ResponseData, UserMessage or UserAction; anything else,
			// including whitespace text between tags, aborts as malformed. Items queued before an
			// abort stay in the shared queues and are consumed after a later reply.
			while ( element != null )
			{
				// Handle sub element
				if (element.getNodeName().equals("ResponseData"))
				{
					// This is the response data
					rdi.responseDataNode = element;
				}
				else if (element.getNodeName().equals("UserMessage"))
				{
					// A UserMessage without a Message attribute queues null, whereas a UserAction
					// missing its Action attribute is rejected.
					String message = getAttributeValue(element, "Message");
					m_queuedUserMessages.add(message);
				}
				else if (element.getNodeName().equals("UserAction"))
				{
					// Add the user action to our queue
					String action = getAttributeValue(element, "Action");
					
					if (action == null)
					{
						showServerError(STRING_ERROR_MALFORMED_RESPONSE);
						return;
					}

					m_queuedUserActions.add(action);
				}
				else
				{
					// Malformed response
					showServerError(STRING_ERROR_MALFORMED_RESPONSE);
					return;
				}
				
				element = getNextSibling(element);
			}
			
			// Show first user message, or Post handle if no more messages
			if (m_queuedUserMessages.size() != 0)
				showNextUserMessage(rdi);
			else
				PostHandleResponseXML(rdi);
		}
		
		/**
		 * Dispatches first and then runs one queued action, so a handler's state changes are in
		 * place before any follow-up request goes out.
		 */
		void PostHandleResponseXML(ResponseDataInformation rdi)
		{
			handleResponseData(rdi.function, rdi.result, rdi.responseDataNode);
			handleUserAction();
		}

		/**
		 * Expects ResponseData's first child to be AccountDetails; otherwise it returns false and
		 * leaves the profile fields unchanged. Recognised children overwrite the matching field,
		 * and others are skipped.
		 */
		boolean AddAccountInformation(Node responseData)
		{
			Node accountDetails = responseData.getFirstChild();
			if ( (accountDetails == null) || (accountDetails.getNodeName().equals("AccountDetails") == false) )
				return false;
			
			// Parse info from account details node
			Node element = accountDetails.getFirstChild();
			
			while (element != null)
			{
				// Handle element
				String nodeName = element.getNodeName();
				if (nodeName.equals("username"))
					m_username = getFirstChildNodeValue(element);
				else if (nodeName.equals("email"))
					m_email = getFirstChildNodeValue(element);
				else if (nodeName.equals("name"))
					m_name = getFirstChildNodeValue(element);
				else if (nodeName.equals("company"))
					m_company = getFirstChildNodeValue(element);
				else if (nodeName.equals("address"))
					m_address = getFirstChildNodeValue(element);
				else if (nodeName.equals("phone"))
					m_phone = getFirstChildNodeValue(element);
				else if (nodeName.equals("optin")){
					String value = getFirstChildNodeValue(element);
					// "1" sets true, and "0" or any other integer sets false. An empty value
					// leaves the field as it was; the text must parse as an integer.
					if ((value != null) && (value.length() > 0))
					{
						int optinVal = Integer.parseInt(value);
						m_optin = (optinVal == 1);
					}
				}
				
				element = getNextSibling(element);
			}
			
			return true;
		}
		
		/**
		 * Replaces the whole device list and resets m_deviceIsAdded, which addDeviceFromXml sets
		 * again only if this device's uuid appears. Children not named device are skipped.
		 */
		private void addDevicesFromXml(Node element)
		{
			m_devices.clear();
			m_deviceIsAdded = false;
			
			// First child
			element = element.getFirstChild();
			
			while (element != null)
			{
				if (element.getNodeName().equals("device"))
					addDeviceFromXml(element);
				
				// Next sibling
				element = getNextSibling(element);
			}
		}
		
		/**
		 * Builds one device from its id, uuid and description children; absent children leave 0 or
		 * null. The id must be integer text for Integer.parseInt.
		 */
		private void addDeviceFromXml(Node element)
		{
			String my_uuid = (String) MainActivity.JniCall(70, null);
			AccountDevice device = new AccountDevice();
			
			// Next child
			element = element.getFirstChild();
			
			while (element != null)
			{
				// Handle child
				if (element.getNodeName().equals("id"))
					device.id = Integer.parseInt(getFirstChildNodeValue(element));
				else if (element.getNodeName().equals("uuid"))
					device.uuid = getFirstChildNodeValue(element);
				else if (element.getNodeName().equals("description"))
					device.description = getFirstChildNodeValue(element);
				
				// Next child
				element = getNextSibling(element);
			}
			
			// Determine if current device was added
			if (device.uuid != null)
			{
				// A device without a uuid is still listed but can never count as this device.
				if (device.uuid.equals(my_uuid))
					m_deviceIsAdded = true;
			}
			
			// Add device to the list
			m_devices.add(device);
		}
		
		/**
		 * Clears both the Java list and the native purchase state (call 65) before re-adding, so
		 * purchases missing from this reply are not carried over from earlier lists.
		 */
		private void addPurchasesFromXml(Node element)
		{
			m_purchases.clear();
			// Clear all account purchases
			MainActivity.JniCall(65, new Object[] {0});
			
			// First child
			element = element.getFirstChild();
			
			while (element != null)
			{
				if (element.getNodeName().equals("purchase"))
					addPurchaseFromXml(element);
				
				// Next sibling
				element = getNextSibling(element);
			}
		}
		
		/**
		 * Missing children leave the defaults 0, 0L or null, and numeric fields must be int or
		 * long text. Each parsed purchase is appended, then its feature type, model years and
		 * expiration time go to the native layer; both strings must be present, since new String
		 * throws on null.
		 */
		private void addPurchaseFromXml(Node element)
		{
			AccountPurchase purchase = new AccountPurchase();
			
			// Next child
			element = element.getFirstChild();
			
			while (element != null)
			{
				// Handle child
				if (element.getNodeName().equals("purchase_id"))
					purchase.purchase_id = Integer.parseInt(getFirstChildNodeValue(element));
				if (element.getNodeName().equals("purchase_time_utc"))
					purchase.purchase_time_utc = Long.parseLong(getFirstChildNodeValue(element));
				if (element.getNodeName().equals("expiration_time_utc"))
					purchase.expiration_time_utc = Long.parseLong(getFirstChildNodeValue(element));
				else if (element.getNodeName().equals("feature_type"))
					purchase.feature_type = getFirstChildNodeValue(element);
				else if (element.getNodeName().equals("google_product_id"))
					purchase.google_product_id = getFirstChildNodeValue(element);
				else if (element.getNodeName().equals("model_years"))
					purchase.model_years = getFirstChildNodeValue(element);
				else if (element.getNodeName().equals("subscription_length"))
					purchase.subscription_length = Integer.parseInt(getFirstChildNodeValue(element));
				else if (element.getNodeName().equals("subscription_units"))
					purchase.subscription_units = getFirstChildNodeValue(element);
				if (element.getNodeName().equals("retail_price"))
					purchase.retail_price = getFirstChildNodeValue(element);
				if (element.getNodeName().equals("currency"))
					purchase.currency = getFirstChildNodeValue(element);
				else if (element.getNodeName().equals("description"))
					purchase.description = getFirstChildNodeValue(element);
				
				// Next child
				element = getNextSibling(element);
			}
			
			// Add purchase to the list
			m_purchases.add(purchase);
			
			// Apply the purchase
			MainActivity.JniCall(64, new Object[] { new String(purchase.feature_type), new String(purchase.model_years), new Long(purchase.expiration_time_utc) });
		}
		
		/**
		 * On success the list is rebuilt from ResponseData's first child. During a silent login
		 * the absence of this device logs out with the evaluation message, and any open account or
		 * devices screen is then laid out again.
		 */
		private void handleListDevicesResponse(String result, Node responseData)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				return;
			}
	
			// Find the device list
			addDevicesFromXml(responseData.getFirstChild());
			
			m_receivedDevices = true;
			
			// If Auto login, and we were unable to get the current device, then log out.
			if ((m_isSilentLogin) && (getMyAccountDevice() == null))
			{
				Logout();
				MainActivity.globalMainActivity.ShowEvalModeMessage("");
			}
			
			if (MainActivity.IsCurrentClass("AccountActivity"))
				((AccountActivity) MainActivity.currentActivity).Layout();
			
			if (MainActivity.IsCurrentClass("AccountDevicesActivity"))
				((AccountDevicesActivity) MainActivity.currentActivity).Layout();
		}
		
		/**
		 * The native purchases are rebuilt first, then the purchased flag is recomputed and the
		 * screens are laid out again, and the native settings are saved last.
		 */
		private void handleListPurchasesResponse(String result, Node responseData)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				return;
			}
			
			// Find the purchases list
			m_purchases.clear();
			addPurchasesFromXml(responseData.getFirstChild());
			
			// Update purchases
			MainActivity.globalMainActivity.SetIsDashCommandPurchased();

			if (MainActivity.IsCurrentClass("AccountPurchaseActivity"))
				((AccountPurchaseActivity) MainActivity.currentActivity).Layout();
			
			if (MainActivity.IsCurrentClass("AccountActivity"))
				((AccountActivity) MainActivity.currentActivity).Layout();
			
			// Save Jni settings
			MainActivity.JniCall(69, null);
		}
		
		/**
		 * On failure the credentials stored by CreateAccount are blanked. On success the
		 * non-cancelable dialog leaves only the OK path, which logs in with those credentials;
		 * that login reply then closes the create screen if it is still current.
		 */
		private void handleCreateAccountResponse(String result, Node responseData)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				m_username = "";
				m_password = "";
				return;
			}

			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
			alertDialog.setTitle("Account Created!");
			alertDialog.setMessage("We will now log you in with your new account.");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						doLogin(m_username, m_password);
					}
				});
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		
		private void handleEditDetailsResponse(String result, Node responseData)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				return;
			}
			
			// Let them know the information has been updated
			MainActivity.globalMainActivity.ShowAlertCallback("", "Your information has been updated");
		}
		
		/**
		 * On failure, a first child named capacity calls onCapacity when the add-device screen is
		 * current, and other failures do nothing here. On success the returned device is appended,
		 * the flag is forced true whatever its uuid, and the current screen closes.
		 */
		private void handleAddDeviceResponse(String result, Node element)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				// Couldn't add device
				element = (element != null) ? element.getFirstChild() : null;
				if (element != null)
				{
					if (element.getNodeName().equals("capacity"))
					{
						// Handle if on add device screen
						if (MainActivity.IsCurrentClass("AccountAddDeviceActivity"))
							((AccountAddDeviceActivity) MainActivity.currentActivity).onCapacity();
					}
				}
			}
			else
			{
				// Added device successfully
				element = element.getFirstChild();
				if ( (element != null) && (element.getNodeName().equals("device")) )
				{
					addDeviceFromXml(element);
					m_deviceIsAdded = true;
					// Close the current screen
					MainActivity.currentActivity.finish();
				}
			}
		}
		
		private void handleRemoveDeviceResponse(String result, Node element)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				return;
			}
			
			//Get the device_id element
			element = element.getFirstChild();
			// Expects the first child to be device_id. A missing or non-numeric value leaves 0,
			// which is treated as no id and changes nothing.
			if ( (element != null) && (element.getNodeName().equals("device_id")) )
			{
				int device_id = 0;
				try {
					device_id = Integer.parseInt(getFirstChildNodeValue(element));
				} catch (NumberFormatException e) {
					;
				}

				if (device_id != 0)
				{
					// Remove the device
					for (int x = 0; x < m_devices.size(); x++)
					{
						if (m_devices.get(x).id == device_id)
						{
							// After the removal the list is checked for this device's uuid. If it
							// is gone and the add-device screen is not showing, the account logs
							// out and returns to the account screen; on that screen a removal just
							// reports back through didRemoveDevice.
							m_devices.remove(x);
							
							// If this device was removed, log out and quit
							if ((getMyAccountDevice() == null) && (MainActivity.IsCurrentClass("AccountAddDeviceActivity") == false))
							{
								m_deviceIsAdded = false;
								Logout();
								
								// Change screen
								MainActivity.globalMainActivity.RevertToActivity("com.telnero.DashCommand.AccountActivity");
								
								return;
							}
						}
					}
					
					if (MainActivity.IsCurrentClass("AccountDevicesActivity"))
						((AccountDevicesActivity) MainActivity.currentActivity).Layout();
					else if (MainActivity.IsCurrentClass("AccountAddDeviceActivity"))
						((AccountAddDeviceActivity) MainActivity.currentActivity).didRemoveDevice();
				}
			}
		}
		
		/**
		 * On success the list is rebuilt from a purchasable_features element whose children must
		 * all be feature elements. A bad child stops parsing with an error, keeping the features
		 * read so far; only a full parse notifies the current purchase or account screen.
		 */
		public void handleListPurchasableFeaturesResponse(String result, Node element)
		{
			if (result.equals(STRING_SUCCESS) == false)
			{
				return;
			}
			
			m_purchasableFeatures.clear();
			
			// Add purchasable features from the response
			element = element.getFirstChild();
			if (element == null)
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}
			else if (element.getNodeName().equals("purchasable_features") == false)
			{
				showServerError(STRING_ERROR_MALFORMED_RESPONSE);
				return;
			}
			
			// Iterate over features and add each feature
			element = element.getFirstChild();
			while (element != null)
			{
				// Handle element
				if (element.getNodeName().equals("feature"))
				{
					Node subElement = element.getFirstChild();
					PurchasableFeature feature = new PurchasableFeature();
					// Fields are copied by child name and missing ones stay null; here
					// subscription_length stays text, unlike in AccountPurchase.
					while (subElement != null)
					{
						// Get feature 'feature'
						if (subElement.getNodeName().equals("feature_type"))
							feature.feature_type = getFirstChildNodeValue(subElement);
						if (subElement.getNodeName().equals("group_description"))
							feature.group_description = getFirstChildNodeValue(subElement);
						if (subElement.getNodeName().equals("google_product_id"))
							feature.google_product_id = getFirstChildNodeValue(subElement);
						else if (subElement.getNodeName().equals("model_years"))
							feature.model_years = getFirstChildNodeValue(subElement);
						else if (subElement.getNodeName().equals("subscription_length"))
							feature.subscription_length = getFirstChildNodeValue(subElement);
						else if (subElement.getNodeName().equals("subscription_units"))
							feature.subscription_units = getFirstChildNodeValue(subElement);
						else if (subElement.getNodeName().equals("description"))
							feature.description = getFirstChildNodeValue(subElement);
						if (subElement.getNodeName().equals("retail_price"))
							feature.retail_price = getFirstChildNodeValue(subElement);
						subElement = getNextSibling(subElement);
					}
					
					// Add feature
					m_purchasableFeatures.add(feature);
				}
				else
				{
					showServerError(STRING_ERROR_MALFORMED_RESPONSE);
					return;
				}
				
				element = getNextSibling(element);
			}

			// Handle post purchasable features
			if (MainActivity.IsCurrentClass("AccountPurchaseActivity"))
				((AccountPurchaseActivity) MainActivity.currentActivity).ReceivedPurchasableFeatures();
			else if (MainActivity.IsCurrentClass("AccountPurchaseWelneRelActivity"))
				((AccountPurchaseWelneRelActivity) MainActivity.currentActivity).ReceivedPurchasableFeatures();
			else if (MainActivity.IsCurrentClass("AccountActivity"))
				((AccountActivity) MainActivity.currentActivity).PurchaseableFeaturesReceived();
		}
		
		/**
		 * Only Success notifies a screen, with the item screen checked first; failure leaves the
		 * UI as it is.
		 */
		public void handleValidatePurchasesResponse(String result, Node element)
		{
			if (result.equals(STRING_SUCCESS))
			{
				if (MainActivity.IsCurrentClass("AccountPurchaseItemActivity"))
					((AccountPurchaseItemActivity) MainActivity.currentActivity).onPurchaseValidated();
				else if (MainActivity.IsCurrentClass("AccountPurchaseActivity"))
					((AccountPurchaseActivity) MainActivity.currentActivity).ReceivedValidateResponse();
			}
		}
		
		public void handleValidateWelneRelPurchasesResponse(String result, Node element)
		{
			if (result.equals(STRING_SUCCESS))
			{
				if (MainActivity.IsCurrentClass("AccountPurchaseItemWelneRelActivity"))
					((AccountPurchaseItemWelneRelActivity) MainActivity.currentActivity).onPurchaseValidated();
				else if (MainActivity.IsCurrentClass("AccountPurchaseWelneRelActivity"))
					((AccountPurchaseWelneRelActivity) MainActivity.currentActivity).ReceivedValidateResponse();
			}
		}
		
		/**
		 * Any result other than Failure counts as success and persists the new password held in
		 * m_password. Failure restores the previous password from native storage.
		 */
		public void handleChangePasswordResponse(String result, Node element)
		{
			if (result.equals(STRING_FAILURE))
			{
				// Failed to change, restore the saved password
				m_password = (String) MainActivity.JniCall(63, null);
			}
			else
			{
				// Set JNI password
				MainActivity.JniCall(61, new Object[] {m_password});
			}
		}
		
		public void handleChangeEmailResponse(String result, Node element)
		{
			// m_newEmail was set by ChangeEmail; on any other result the old address remains.
			if (result.equals(STRING_SUCCESS))
				m_email = m_newEmail;
		}
		
		public void handleRedeemCouponResponse(String result, Node element)
		{
			// Any result but Failure closes the current screen.
			if (result.equals(STRING_FAILURE) == false)
			{
				// Close the screen
				MainActivity.currentActivity.finish();
			}
		}
		
		/**
		 * Linear search by uuid. Calling equals on the native uuid lets devices with a null uuid
		 * simply not match, and the result is null when this device is absent.
		 */
		AccountDevice getMyAccountDevice()
		{
			String my_uuid = (String) MainActivity.JniCall(70, null);
			
			for (int x = 0; x < m_devices.size(); x++)
			{
				AccountDevice device = m_devices.get(x);
				if (my_uuid.equals(device.uuid))
					return device;
			}
			
			return null;
		}
	}
	
	/**
	 * Encodes the fields, starts a new thread per request and then, unless silent, shows a
	 * cancelable busy indicator whose cancel lands in onCancel. Calls are not serialized, so two
	 * quick requests run in parallel and their replies are handled in arrival order.
	 */
	public void sendRequest(List<NameValuePair> postParameters)
	{
		MainActivity.currentActivity.HideCancelableBusyIndicatorInActivity();
		
		URL httpUrl = null;
		Uri.Builder builder = null;
		
		try
		{
			// The endpoint is api.php under the base URL from MainActivity. A malformed URL is
			// only logged and leaves httpUrl null.
			httpUrl = new URL(MainActivity.getAccountServerBaseUrl() + "api.php");
		}
		catch (Exception e)
		{
			Log.e("PPE", "URL Exception: " + e);
		}
		
		builder = new Uri.Builder();

		// Construct POST data from parameters
		for (int x = 0; x < postParameters.size(); x++)
		{
			NameValuePair parameter = postParameters.get(x);
			// Uri.Builder percent-encodes each name and value. For example, function=login and
			// username "a b" encode as function=login&username=a%20b, which becomes the POST body.
			builder.appendQueryParameter(parameter.getName(), parameter.getValue());
		}
		
		// Spawn a thread and send the request
		RequestThread requestThread = new RequestThread(httpUrl, builder);
		requestThread.start();
		
		// Show the busy indicator unless logging in silently
		if (m_isSilentLogin == false)
			MainActivity.currentActivity.ShowCancelableBusyIndicatorInActivity("Contacting server...", this);
	}
	
	/**
	 * Only hides the indicator; the request thread keeps running and its reply is still handled.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		MainActivity.currentActivity.HideCancelableBusyIndicatorInActivity();
	}
	
	private class RequestThread extends Thread
	{
		URL m_httpUrl = null;
		Uri.Builder m_queryBuilder = null;

		public RequestThread(URL httpUrl, Uri.Builder queryBuilder)
		{
			m_httpUrl = httpUrl;
			m_queryBuilder = queryBuilder;
		}
		
		/**
		 * Runs off the UI thread: it posts the encoded query, reads the whole body and sends the
		 * body with the status code to m_requestHandler. Connection failures post a what=0 message
		 * instead, and other exceptions are only logged.
		 */
		public void run()
		{
			// Send the request
			try
			{
				// Create connection
				System.setProperty("http.keepAlive", "false");
				// The cast requires the base URL to use https; any other scheme throws
				// ClassCastException, which only the generic catch logs.
				HttpsURLConnection conn = (HttpsURLConnection) m_httpUrl.openConnection();
				try
				{
				
				// Add parameters for POST
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Connect and read each time out after 8000 ms, surfacing as an IOException.
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);

				String query = m_queryBuilder.build().getEncodedQuery();
				OutputStream stream = conn.getOutputStream();
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
			    try
			    {
			    	writer.write(query);
			    	writer.flush();
			    }
			    finally
			    {
			    	writer.close();
			    }
			    stream.close();

			    // Read the response
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// readLine drops line terminators, so the body is joined into one line.
				// getInputStream throws IOException for HTTP error statuses, so such replies end
				// in the IOException branch.
				String response_str = "";
				String line = "";
				try
				{
					while ((line = reader.readLine()) != null)
						response_str += line;
				}
				finally
				{
					reader.close();
				}
				
				// Get the response code
				int status = conn.getResponseCode();
				
				// Send response to ui thread
				Message msg = Message.obtain();
				msg.what = status;
				msg.obj = response_str;
				m_requestHandler.sendMessage(msg);
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch (ClientProtocolException e)
			{
				// Unless silent, an alert names the product fetched from the native layer. The
				// what=0 message then hides the busy indicator on the handler thread.
				if (m_isSilentLogin == false)
				{
					String product_name = (String) MainActivity.JniCall(55, null);
					MainActivity.globalMainActivity.ShowAlertCallback("", "Failed to connect to the " + product_name + " server.");
				}
				m_requestHandler.sendEmptyMessage(0);
			}
			catch (IOException e)
			{
				if (m_isSilentLogin == false)
				{
					String product_name = (String) MainActivity.JniCall(55, null);
					MainActivity.globalMainActivity.ShowAlertCallback("", "Failed to connect to the " + product_name + " server. Please check your Internet connection and try again. " + e.getMessage());
				}
				// Also asks AccountHandler to run CheckShouldLogout, which may log out depending
				// on the native layer's answer.
				m_requestHandler.sendEmptyMessage(0);
				
				// Check if we need to log out
				m_handler.sendEmptyMessage(AccountHandler.ACTION_CHECK_SHOULD_LOGOUT);
			}
			catch (Exception e)
			{
				Log.d("PPE", "Unknown Exception: " + e.getMessage());
			}
		}
	}
	
	private class AccountHandler extends Handler
	{
		/**
		 * The only message code this handler acts on; other codes are ignored.
		 */
		public static final int ACTION_CHECK_SHOULD_LOGOUT = 1;
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ACTION_CHECK_SHOULD_LOGOUT:
					CheckShouldLogout();
					break;
			}
		}
	}
	
	private void CheckShouldLogout()
	{
		// The native layer returns a Boolean that decides whether a network failure ends the
		// session. Logout also clears the native credentials and purchases.
		boolean should_logout = (Boolean) MainActivity.JniCall(68, null);
		
		if (should_logout)
			Logout();
	}
	
	/**
	 * Holders filled from reply XML, with fields left at their defaults when the reply omits a
	 * child. The classes are inner and non-static, so each instance belongs to an AccountCallAPI.
	 */
	public class AccountDevice
	{
		int id;
		String uuid;
		String description;
	}
	
	/**
	 * The timestamps are the long values sent in purchase_time_utc and expiration_time_utc; only
	 * the expiration is passed to the native layer.
	 */
	public class AccountPurchase
	{
		int purchase_id;
		long purchase_time_utc;
		long expiration_time_utc;
		String feature_type;
		String google_product_id;
		String model_years;
		int subscription_length;
		String subscription_units;
		String retail_price;
		String currency;
		String description;
	}
	
	/**
	 * Every field stays as text, including subscription_length and retail_price, and a field is
	 * null when the feature element lacks that child.
	 */
	public class PurchasableFeature
	{
		String feature_type;
		String group_description;
		String google_product_id;
		String model_years;
		String subscription_length;
		String subscription_units;
		String description;
		String retail_price;
	}
}
