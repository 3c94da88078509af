/*
 * Shows the details of the dashboard held in DownloadDashboards.selectedDashboard and lets the
 * user download or install it. Each onResume starts a DashboardDetailsThread. That thread fills
 * the shared struct through MainActivity.GetDashboardDetails, downloads its image, then posts to
 * the handler made in onCreate, whose handleMessage calls DisplayDashboard to fill the views and
 * wire the buttons. The install and download buttons make sure the dashxl config folder exists and
 * then show a confirmation dialog. Its AlertOnClickHandler either escalates to the overwrite
 * dialog when the file is already there or schedules the download as a render-thread JNI call.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DashboardDetails extends PPE_Activity {
	/**
	 * Created in onCreate, which runs before onResume starts the worker thread, so the thread
	 * finds it set. Because it is built on the UI thread, it delivers its messages there.
	 */
	private DashboardDetailsHandler handler = null;
	/**
	 * Each overwrite dialog id is its plain id plus one (1 to 2, 3 to 4);
	 * AlertOnClickHandler.onClick relies on this pairing when it calls showDialog(handleNum + 1).
	 */
	private static final int DIALOG_DOWNLOAD = 1;
	private static final int DIALOG_DOWNLOAD_FORCE = 2;
	private static final int DIALOG_INSTALL = 3;
	private static final int DIALOG_INSTALL_FORCE = 4;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_details);
		this.handler = new DashboardDetailsHandler(this);
	}

	/**
	 * A new worker thread starts on every resume, so returning to this screen fetches the details
	 * and image again and rebuilds the views.
	 */
	public void onResume() {
		DashboardDetailsThread downloadThread = new DashboardDetailsThread(this);
		downloadThread.start();
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DOWNLOAD:
		case DIALOG_INSTALL:
			// Both plain ids share this text. The handler is attached to the negative button
			// labelled OK, while the positive button labelled Cancel has no listener and just
			// closes the dialog.
			dialog = new AlertDialog.Builder(MainActivity.currentActivity)
					.setMessage(
							"You are about to download this dashboard. Do you want to continue?")
					.setPositiveButton("Cancel", null)
					.setNegativeButton("OK", new AlertOnClickHandler(id))
					.setTitle("Confirm Download").create();
			break;
		case DIALOG_DOWNLOAD_FORCE:
		case DIALOG_INSTALL_FORCE:
			// Shown from AlertOnClickHandler when the target file already exists; the button
			// labelled OK then starts the download without another check.
			dialog = new AlertDialog.Builder(MainActivity.currentActivity)
					.setMessage(
							"This dashboard file already exists! Do you want to overwrite it?")
					.setPositiveButton("Cancel", null)
					.setNegativeButton("OK", new AlertOnClickHandler(id))
					.setTitle("Confirm Download").create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on the UI thread from DashboardDetailsHandler after the worker has filled
	 * selectedDashboard. A null image leaves the view without a bitmap, and the listeners are set
	 * again on every call, replacing those from an earlier resume.
	 */
	public void DisplayDashboard() {
		DashboardStruct selectedDash = DownloadDashboards.selectedDashboard;

		ImageView imageView = (ImageView) findViewById(R.id.dashboard_image);

		imageView.setImageBitmap(selectedDash.image);

		TextView textView = (TextView) findViewById(R.id.dashboard_title);
		textView.setText(selectedDash.title);

		textView = (TextView) findViewById(R.id.dashboard_size);
		textView.setText(selectedDash.size);

		textView = (TextView) findViewById(R.id.dashboard_version);
		textView.setText("ver: " + selectedDash.version);

		textView = (TextView) findViewById(R.id.dashboard_date);
		textView.setText(selectedDash.date);

		textView = (TextView) findViewById(R.id.dashboard_author);
		textView.setText(selectedDash.author);

		textView = (TextView) findViewById(R.id.dashboard_description);
		textView.setText(selectedDash.description);

		Button installButton = (Button) findViewById(R.id.dashboard_install);
		Button downloadButton = (Button) findViewById(R.id.dashboard_download);
		Button installPpeButton = (Button) findViewById(R.id.dashxl_net);

		installButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// check if folder/dashxl exists and if not create the folder
				if(MainActivity.EnsureDirectoryExists(MainActivity.GetConfigDirPath() + "/dashxl") == false)
					return;
				
				// Install and download differ only in the dialog id passed here, which later
				// decides the flag given to CommenceDownload.
				showDialog(DIALOG_INSTALL);
			}
		});

		downloadButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// check if folder/dashxl exists and if not create the folder
				if(MainActivity.EnsureDirectoryExists(MainActivity.GetConfigDirPath() + "/dashxl") == false)
					return;

				showDialog(DIALOG_DOWNLOAD);
			}
		});

		installPpeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String url = "http://www.dashboard-library.example";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

			}
		});

	}

	public class DashboardDetailsThread extends Thread {
		private DashboardDetails parentClass = null;

		public DashboardDetailsThread(DashboardDetails parentClass) {
			this.parentClass = parentClass;
		}

		/**
		 * Order matters: the busy indicator spans both network steps, and imageUrl is read only
		 * after the struct has gone through GetDashboardDetails. The message is sent last so
		 * DisplayDashboard sees the finished struct.
		 */
		public void run() {
			MainActivity.globalMainActivity
					.ShowBusyIndicator("Contacting dashboard-library.example...");

			MainActivity.GetDashboardDetails(
					DownloadDashboards.selectedDashboard.fileId,
					DownloadDashboards.selectedDashboard);

			DashboardStruct selectedDash = DownloadDashboards.selectedDashboard;

			try {
				// Runs on this worker thread. On a bad URL or read error the exception is only
				// logged, and image keeps its previous value, possibly null.
				URL url = new URL(selectedDash.imageUrl);
				URLConnection connection = url.openConnection();
				connection.connect();
				InputStream input = connection.getInputStream();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						input);
				selectedDash.image = BitmapFactory
						.decodeStream(bufferedInputStream);

				bufferedInputStream.close();
				input.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Hidden before the UI message is posted, once the image has been downloaded on
			// this thread.
			MainActivity.globalMainActivity.HideBusyIndicator();

			// Posting through the handler moves the view updates onto the UI thread, since this
			// worker must not touch views.
			Message msg = parentClass.handler.obtainMessage();
			msg.what = DashboardDetailsHandler.ACTION_DASHBOARD_DETAILS;
			parentClass.handler.sendMessage(msg);
		}
	}

	class DashboardDetailsHandler extends Handler {
		public static final int ACTION_DASHBOARD_DETAILS = 1;
		private DashboardDetails parentClass = null;

		public DashboardDetailsHandler(DashboardDetails parentClass) {
			this.parentClass = parentClass;
		}

		public void handleMessage(Message msg) {
			if (msg.what == ACTION_DASHBOARD_DETAILS) {
				// The image is fetched by DashboardDetailsThread before this message arrives; the
				// permit-all policy is kept as it was set before.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);

				this.parentClass.DisplayDashboard();
			}
		}
	}

	/**
	 * Listener for a confirmation dialog's OK button; handleNum remembers which of the four
	 * dialogs it belongs to, since onCreateDialog builds one per id.
	 */
	private class AlertOnClickHandler implements
			DialogInterface.OnClickListener {
		private int handleNum;

		AlertOnClickHandler(int which) {
			handleNum = which;

			DashboardDetails.this.removeDialog(which);
		}

		/**
		 * Queues the download on the render thread with the selected dashboard's id, file name,
		 * skinset and title. The flag is boxed because the call takes an Object array.
		 */
		public void CommenceDownload(boolean overwrite) {
			MainActivity.globalMainActivity
					.ScheduleRenderThreadJniCall(
							JniCallObject.METHOD_DOWNLOAD_DASHBOARD,
							new Object[] {
									new Integer(
											DownloadDashboards.selectedDashboard.dashId),
									DownloadDashboards.selectedDashboard.userFilename,
									DownloadDashboards.selectedDashboard.skinsetName,
									DownloadDashboards.selectedDashboard.title,
									new Boolean(overwrite) });
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (handleNum) {
			case DashboardDetails.DIALOG_DOWNLOAD:
			case DashboardDetails.DIALOG_INSTALL:
				// Check if the file already exists
				String pathName = MainActivity.GetConfigDirPath()
						+ "/dashxl/"
						+ DownloadDashboards.selectedDashboard.userFilename;

				File file = new File(pathName);

				// Worked case: the download dialog (1) with the file present shows dialog 2, and
				// the install dialog (3) shows dialog 4. With no file, CommenceDownload gets true
				// for install and false for download.
				if (file.exists() == true) {
					showDialog(handleNum + 1); // show "this file exists,
												// overwrite?" dialog
				} else {
					CommenceDownload(handleNum == DIALOG_INSTALL);
				}
				break;
			case DashboardDetails.DIALOG_DOWNLOAD_FORCE:
			case DashboardDetails.DIALOG_INSTALL_FORCE:
				// Passes true for the install overwrite dialog and false for the download
				// overwrite dialog, the same mapping as the no-file branch above.
				CommenceDownload(handleNum == DIALOG_INSTALL_FORCE);
				break;
			default:
				break;
			}
		}
	}
};
