/*
 * Base class for the app's other screens. It keeps the screen on, reports each start and stop to
 * EasyTracker, and on resume registers itself as MainActivity.currentActivity, reapplies
 * full-screen mode and orientation, and refreshes the status line from the native layer. It also
 * hosts the managed dialogs the app requests: busy indicators, alerts and a user-choice dialog
 * with one to three buttons. The Show methods store their text in static fields before calling
 * showDialog, so onCreateDialog and onPrepareDialog read whatever was stored last. Button presses
 * become choice indexes that are passed to MainActivity.UserChoiceMade.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.analytics.tracking.android.EasyTracker;

public abstract class PPE_Activity extends AppCompatActivity implements DialogInterface.OnClickListener {

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public static final int DIALOG_BUSYINDICATOR = 10;
	public static final int DIALOG_CANCELABLE_BUSYINDICATOR = 11;
	public static final int DIALOG_ALERT = 12;
	public static final int DIALOG_USERCHOICE = 13;
	/**
	 * Static, so it counts across every subclass instance: onResume increments it after its null
	 * check, and onPause decrements it on every pause.
	 */
	public static int resumedCount = 0;
	private final String MY_BANNER_UNIT_ID = "YOUR_AD_UNIT_ID";
	private DialogInterface.OnCancelListener m_busyCancelListener = null; 
	/**
	 * These dialog texts are static and shared by all instances, so a later Show call from any
	 * screen replaces what an earlier one stored.
	 */
	private static String busyMessage;
	private static String alertTitle;  
	private static String alertMessage;
	private static String userchoiceTitle;  
	private static String userchoiceMessage;
	private static String userchoiceOptions[]; 
	/**
	 * Per instance; it tells onPause whether an unanswered choice must be reported.
	 */
	private boolean isUserchoiceShowing = false;
	private PPE_ActivityHandler ppe_activityHandler = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ppe_activityHandler = new PPE_ActivityHandler();

		if(MainActivity.USE_HAMBURGER_BUTTON){
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamburger_icon);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumedCount--;

		// Pausing with an open choice reports -1, the same value onClick uses for an unrecognized
		// button. It then removes the dialog so it is not restored later.
		if(isUserchoiceShowing){
			MainActivity.UserChoiceMade(-1); // assume no options selected if we are pausing and haven't yet made a user choice
			HideUserChoice();
		}

	}

	/**
	 * Both message codes are accepted, but handling either one does nothing.
	 */
	private class PPE_ActivityHandler extends Handler {

		public static final int HANDLER_FADE_AD = 1;
		public static final int HANDLER_HIDE_AD = 2;

		@Override
		public void handleMessage(Message msg) {
			int opcode = msg.what;

			switch(opcode){
			case HANDLER_FADE_AD:
				break;
			case HANDLER_HIDE_AD:
			default:
				break;
			}
		}
	}

	/**
	 * Once started, it sends the fade message after about 12 seconds and the hide message after
	 * about 15. The handler was created in onCreate, so both messages are handled on the main
	 * thread.
	 */
	private class ShowAdThread extends Thread {	
		public void run() {
			try {Thread.sleep(12000);} catch (InterruptedException e) {e.printStackTrace();} // wait 12s
			ppe_activityHandler.sendEmptyMessage(PPE_ActivityHandler.HANDLER_FADE_AD); // then make it visible
			try {Thread.sleep(3000);} catch (InterruptedException e) {e.printStackTrace();} // wait for 3s then disappear
			ppe_activityHandler.sendEmptyMessage(PPE_ActivityHandler.HANDLER_HIDE_AD); // then disappear
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The early return skips setting currentActivity and incrementing resumedCount.
		if(MainActivity.globalMainActivity == null){ // MainActivity has not started up; report and close
			MainActivity.JniCall(JniCallObject.METHOD_LOG_INFO_STRING, new Object[]{"Error resuming PPE_Activity: globalMainActivity is null"});
			finish();
			return;
		}

		MainActivity.currentActivity = this;
		resumedCount++;

		// Full-screen mode and rotation are reapplied only after MainActivity reports it is
		// initialized; the orientation below is set in every case.
		if(MainActivity.globalMainActivity.IsInitialized()){ // we should redraw the screen when resuming
			SwitchFullScreenMode();
			Rotate();
		}

		setRequestedOrientation(MainActivity.s_appOrientation);

		setStatusText();

		// The closing check runs after the setup above, so a closing screen finishes only after it
		// has been registered as current.
		if(MainActivity.globalMainActivity.s_appIsClosing){
			finish();
		}
		else
			MainActivity.globalMainActivity.CheckRevertToActivity();
	}

	public void setStatusText(){
		// get message from JNI to display
		if(MainActivity.IsCurrentClass("MainActivity")) // this function is in other activities only
			return;

		final String statusText = (String)MainActivity.JniCall(JniCallObject.METHOD_GET_CURRENT_STATUS_TEXT, null);
		TextView txtStatusMessage = (TextView) this.findViewById(R.id.status_message);
		if(txtStatusMessage != null){
			// An empty status string hides the view; any other text shows it in grey, 0xFF666666.
			if(statusText.equalsIgnoreCase("")){
				txtStatusMessage.setVisibility(View.GONE);
			}
			else{	// there is a message 
				txtStatusMessage.setVisibility(View.VISIBLE);
				txtStatusMessage.setText(statusText);
				txtStatusMessage.setTextColor(0xFF666666);			
			}
		}
	}
	
	
	/**
	 * Wraps the icon with DrawableCompat before tinting it, then puts the wrapped drawable back on
	 * the item so the tint is what gets drawn.
	 */
	public static void tintMenuIcon(MenuItem item, int color) {
		final Drawable drawable = DrawableCompat.wrap(item.getIcon());
		DrawableCompat.setTint(drawable, color);
		item.setIcon(drawable);
	}

	/**
	 * No-op hooks like this one and the playback methods below let callers invoke them on any
	 * screen; subclasses override the ones they need.
	 */
	public void loggingStateChanged(int iState){}

	public void Rotate(){
		setRequestedOrientation(MainActivity.s_appOrientation);
	}

	/**
	 * Runs on every showDialog call, so a busy or alert dialog kept from an earlier call shows the
	 * newly stored message. The user-choice dialog is not refreshed here because HideUserChoice
	 * removes it after each use.
	 */
	protected void onPrepareDialog(int dialog_id, Dialog dialog) {
		switch(dialog_id) {
		case DIALOG_BUSYINDICATOR:
			((ProgressDialog) dialog).setMessage(busyMessage);
			break;
		case DIALOG_CANCELABLE_BUSYINDICATOR:
			((ProgressDialog) dialog).setMessage(busyMessage);
			dialog.setOnCancelListener(m_busyCancelListener);
			break;
		case DIALOG_ALERT:
			((AlertDialog) dialog).setMessage(alertMessage);
			break;    			
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dialog_id ) {

		Dialog dialog;

		switch(dialog_id) {
		case DIALOG_BUSYINDICATOR:
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);     
			break;
		case DIALOG_CANCELABLE_BUSYINDICATOR:
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);  
			break;
		case DIALOG_ALERT:
			dialog = new AlertDialog.Builder(this)
			.setMessage(alertMessage)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(dialog_id);
				}
			})
			.setTitle(alertTitle)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_USERCHOICE:  
			dialog = new AlertDialog.Builder(this)
			.setTitle(userchoiceTitle)
			.setMessage(userchoiceMessage)
			.setCancelable(false)
			.create();

			// The array length picks the buttons. For {"Yes","No"}, Yes is the positive button and
			// No the negative one. Pressing No sends BUTTON_NEGATIVE to onClick, which reports
			// choice 1.
			switch(userchoiceOptions.length){
			case 1:
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, userchoiceOptions[0], this);
				break;
			case 2: // set positive and negative buttons
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, userchoiceOptions[0], this);
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE, userchoiceOptions[1], this);
				break;
			case 3: // set pos, neg, neutral buttons
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, userchoiceOptions[0], this);
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE, userchoiceOptions[1], this);
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEUTRAL, userchoiceOptions[2], this);
				break;
			default: // shouldn't happen.
				((AlertDialog) dialog).setMessage("Error: We only support 1-3 options on a user choice dialog!");
				break;
			}
			break;
		default:
			dialog = super.onCreateDialog(dialog_id);
			dialog.setCancelable(false);  
			break; 
		}
		return dialog;
	}

	/**
	 * The index matches the option's position in the array: positive is 0, negative is 1 and
	 * neutral is 2.
	 */
	public void onClick(DialogInterface dialog, int which) {

		int iUserChoiceMade;
		switch(which){
		case DialogInterface.BUTTON_POSITIVE:
			iUserChoiceMade = 0;    					
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			iUserChoiceMade = 1;    					
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			iUserChoiceMade = 2;    					
			break;
		default:
			iUserChoiceMade = -1;
			break;
		}

		MainActivity.UserChoiceMade(iUserChoiceMade);	

		HideUserChoice();
	}

	/**
	 * The cancel listener is stored per instance and attached in onPrepareDialog, so it must be
	 * set before showDialog runs.
	 */
	public void ShowCancelableBusyIndicatorInActivity(String strMessage, DialogInterface.OnCancelListener onCancelListener){
		busyMessage = strMessage;
		m_busyCancelListener = onCancelListener;
		showDialog(DIALOG_CANCELABLE_BUSYINDICATOR);
	}

	public void HideCancelableBusyIndicatorInActivity(){
		removeDialog(DIALOG_CANCELABLE_BUSYINDICATOR);
	}

	public void ShowBusyIndicatorInActivity(String strMessage){
		busyMessage = strMessage;
		showDialog(DIALOG_BUSYINDICATOR);
	}

	public void HideBusyIndicatorInActivity(){
		removeDialog(DIALOG_BUSYINDICATOR);
	}

	public void ShowAlertInActivity(String title, String message){

		alertMessage = message;
		alertTitle = title;
		showDialog(DIALOG_ALERT);
	}

	/**
	 * Expects one to three options, in positive, negative, neutral order.
	 */
	public void ShowUserChoiceInActivity(String title, String message, String option[]){

		userchoiceMessage = message;
		userchoiceTitle = title;
		userchoiceOptions = option;
		isUserchoiceShowing = true;
		showDialog(DIALOG_USERCHOICE);
	}

	/**
	 * removeDialog discards the dialog instead of hiding it, so the next choice is built fresh
	 * with its own title, message and buttons.
	 */
	private void HideUserChoice(){
		removeDialog(DIALOG_USERCHOICE);
		isUserchoiceShowing = false;
	}

	protected void SwitchFullScreenMode() {

		// Reads the setting on each call, so a change takes effect at the next resume.
		if (!MainActivity.Settings_GetFullScreenMode()){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
	}

	public void hidePlaybackControls(){}
	public void showPlaybackControls(){}
	public void togglePlaybackControls(){}
	public void showPlaybackProgress(int progress, int progressMax){}
}
