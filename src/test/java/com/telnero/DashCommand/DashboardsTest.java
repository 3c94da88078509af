/*
 * Robolectric tests walk the dashboard screens reached from Settings. SelectedDashboard lists
 * built-in and downloaded .dashxl files, DownloadDashboards pages and searches a library folder,
 * DashboardDetails downloads or installs a dashboard, and a resolution screen stores a percent.
 * library writes files into a temporary folder and points the dashboard.library system property at
 * it, which is where the browse screens read from. Installed copies go to the dashxl folder under
 * the config directory. answer and alert read the latest dialog's message; alert also drops the
 * managed alert, so the next engine alert is built afresh.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Select, delete, browse, download and install dashboards, and their resolution. */
public class DashboardsTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A dashboard library of these files, each a minute older than the one before it. */
	private File library(String... names) throws IOException {
		// A test may build at most one library, since TemporaryFolder refuses to create the same
		// folder name twice.
		File dir = folder.newFolder("library");
		long now = System.currentTimeMillis();
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i] + ".dashxl");
			Files.write(f.toPath(), ("dashboard " + names[i]).getBytes());
			// Each later name is one more minute older, so names[0] is newest; with three names
			// the last is 120000 ms before now. The tests expect browsing to list files in this
			// order.
			f.setLastModified(now - i * 60000L);
		}
		// Must be set before DownloadDashboards opens, since the browse screens take the library
		// folder from this property.
		System.setProperty("dashboard.library", dir.getPath());
		return dir;
	}

	private static String[] numbered(String prefix, int n) {
		String[] names = new String[n];
		// Two-digit numbering: prefix Street with i 0 gives "Street 01", and i 27 gives "Street
		// 28".
		for (int i = 0; i < n; i++)
			names[i] = String.format("%s %02d", prefix, i + 1);
		return names;
	}

	private static File dashxl(String file) {
		return new File(MainActivity.GetConfigDirPath() + "/dashxl", file);
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		// Collects text depth-first from every TextView under the view, so a row's title, download
		// count, size and date come back as separate entries.
		if (v instanceof TextView)
			texts.add(((TextView)v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup)v).getChildAt(i)));
		return texts;
	}

	private static List<String> rowTexts(ListView list, String label) {
		// Finds the row's position by its label through rowLabels and inflates a new view for it,
		// rather than reading a child already on screen.
		return texts(list.getAdapter().getView(rowLabels(list).indexOf(label), null, list));
	}

	/** The latest dialog's message, after tapping its button. */
	private static String answer(int button) {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		String message = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
		// The message is read before the click, because the click dismisses this dialog and may
		// open the next one.
		dialog.getButton(button).performClick();
		idle();
		return message;
	}

	/** The engine's alert; dropped, since Robolectric shows a reused managed dialog without preparing it again. */
	private static String alert() {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The dialog object is captured before removal, so its message can still be read after
		// DIALOG_ALERT is removed from the current activity.
		MainActivity.currentActivity.removeDialog(PPE_Activity.DIALOG_ALERT);
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private Settings settings() {
		// Sets privatelabel.type to 1 before Settings opens; the select and browse tests come
		// through here, while the resolution test opens Settings without it.
		System.setProperty("privatelabel.type", "1");
		return openFromHub("Settings", Settings.class);
	}

	private static ListView list(Activity screen, int id) {
		return (ListView)screen.findViewById(id);
	}

	private SelectedDashboard selectDashboard(Settings settings) {
		tapRow(settings, list(settings, R.id.settings_list_view), "Select dashboard");
		SelectedDashboard select = next(settings, SelectedDashboard.class);
		return select;
	}

	private DownloadDashboards browse() {
		SelectedDashboard select = selectDashboard(settings());
		tapRow(select, list(select, R.id.list), "Download dashboards");
		DownloadDashboards browse = next(select, DownloadDashboards.class);
		return browse;
	}

	/**
	 * The Search menu item shows the managed search dialog. Robolectric's showDialog prepares a new
	 * dialog before creating it, so this does what Android's does: create, prepare, show.
	 */
	private static void search(DownloadDashboards browse, String keywords, String creator, int ratingPos) {
		// Calls the activity's dialog callbacks directly in Android's order so prepare runs on a
		// created dialog. It then fills keywords, creator and the rating spinner position and taps
		// search, which replaces the list.
		Dialog dialog = browse.onCreateDialog(2);
		dialog.create();
		browse.onPrepareDialog(2, dialog);
		dialog.show();
		((EditText)dialog.findViewById(R.id.search_keyword)).setText(keywords);
		((EditText)dialog.findViewById(R.id.search_creator)).setText(creator);
		((Spinner)dialog.findViewById(R.id.search_rating)).setSelection(ratingPos);
		dialog.findViewById(R.id.search_button).performClick();
		idle();
	}

	private DashboardDetails details(DownloadDashboards browse, String title) {
		tapRow(browse, list(browse, R.id.list), title);
		DashboardDetails details = next(browse, DashboardDetails.class);
		return details;
	}

	@Test
	public void selectingAnInstalledDashboardInstallsItAndSettingsShowsItsTitle() throws Exception {
		start();
		// mkdirs on an empty name creates the dashxl folder itself, so a downloaded file can be
		// planted before Settings lists dashboards.
		dashxl("").mkdirs();
		Files.write(dashxl("Track Day.dashxl").toPath(), "x".getBytes());
		Settings settings = settings();
		assertTrue(rowTexts(list(settings, R.id.settings_list_view), "Select dashboard").contains("Default"));

		SelectedDashboard select = selectDashboard(settings);
		ListView list = list(select, R.id.list);
		// Two header rows come first, then My Dashboards, the built-ins Default and Racing, and
		// the planted Track Day at position 5.
		assertEquals(Arrays.asList("Download", "Download dashboards", "My Dashboards", "Default", "Racing", "Track Day"), rowLabels(list));
		tapRow(select, list, "Track Day");
		// Positions 5 and 3 are Track Day and Default; only the tapped row's radio button is
		// checked.
		assertTrue(((CompoundButton)list.getAdapter().getView(5, null, list).findViewById(R.id.radio)).isChecked());
		assertFalse(((CompoundButton)list.getAdapter().getView(3, null, list).findViewById(R.id.radio)).isChecked());

		// Going back to Settings must refresh its row to the newly selected title.
		back(settings);
		assertTrue(rowTexts(list(settings, R.id.settings_list_view), "Select dashboard").contains("Track Day"));
	}

	@Test
	public void deletingADownloadedDashboardAsksFirstAndBuiltInOnesCannotBeDeleted() throws Exception {
		start();
		dashxl("").mkdirs();
		Files.write(dashxl("Track Day.dashxl").toPath(), "x".getBytes());
		SelectedDashboard select = selectDashboard(settings());
		ListView list = list(select, R.id.list);

		// Opens the row's context menu and picks its first item, the delete. On the confirmation,
		// the negative button is the one that deletes the file and removes the row.
		list.showContextMenuForChild(list.getChildAt(rowLabels(list).indexOf("Track Day")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Are you sure you want to delete Track Day?", answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Dashboard Track Day was deleted", alert());
		assertFalse(dashxl("Track Day.dashxl").exists());
		assertFalse(rowLabels(list).contains("Track Day"));

		// Racing is built in, so the same item gives an error and the list keeps its five rows.
		list.showContextMenuForChild(list.getChildAt(rowLabels(list).indexOf("Racing")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Error: This dashboard cannot be deleted.", alert());
		assertEquals(5, rowLabels(list).size());
	}

	@Test
	public void browsingTheLibraryPagesByTwentyFiveAndSearchesByKeyword() throws Exception {
		start();
		// copyOf pads the 28 Street names to 30 with nulls, which the next two lines fill with
		// Racing names, making them the two oldest files.
		String[] names = Arrays.copyOf(numbered("Street", 28), 30);
		names[28] = "Racing Red";
		names[29] = "Racing Blue";
		library(names);
		DownloadDashboards browse = browse();
		ListView list = list(browse, R.id.list);
		List<String> rows = rowLabels(list);
		// Thirty files show as the first 25 plus a "Next 25 Results" row.
		assertEquals(26, rows.size());
		assertEquals(Arrays.asList("Street 01", "Street 25", "Next 25 Results"), Arrays.asList(rows.get(0), rows.get(24), rows.get(25)));
		// 19 bytes is the length of "dashboard Street 01" as written by library; the date is
		// today's, since every file was just written.
		assertTrue(rowTexts(list, "Street 01").containsAll(Arrays.asList("0 downloads", "19 bytes",
				new SimpleDateFormat("MMM d, yyyy").format(new Date()))));

		// Next replaces the Next row with the remaining five, leaving no further Next row because
		// all 30 are shown.
		tapRow(browse, list, "Next 25 Results");
		rows = rowLabels(list);
		assertEquals(Arrays.asList("Street 26", "Street 27", "Street 28", "Racing Red", "Racing Blue"), rows.subList(25, rows.size()));

		// Lower-case "racing" matches both Racing titles, and the search result replaces the paged
		// list.
		search(browse, "racing", "", 0);
		assertEquals(Arrays.asList("Racing Red", "Racing Blue"), rowLabels(list));
	}

	@Test
	public void pagesCountOnlyTheMatchesNewestFirst() throws Exception {
		start();
		String[] names = new String[40];
		// Every fourth name (i 3, 7, 11, ...) is Drag, for example i 3 gives "Drag 04", leaving 30
		// Street names.
		for (int i = 0; i < 40; i++)
			names[i] = String.format(i % 4 == 3 ? "Drag %02d" : "Street %02d", i + 1);
		library(names);
		DownloadDashboards browse = browse();
		// Upper-case STREET still matches, so keywords ignore case. The 30 matches fill one page
		// of 25 plus a Next row. After Next, the list holds exactly the Street names in library
		// order, newest first, with no Drag names.
		search(browse, "STREET", "", 0);
		ListView list = list(browse, R.id.list);
		assertEquals("Next 25 Results", rowLabels(list).get(25));
		tapRow(browse, list, "Next 25 Results");
		List<String> expected = new ArrayList<>();
		for (String name : names)
			if (name.startsWith("Street"))
				expected.add(name);
		assertEquals(expected, rowLabels(list));
	}

	@Test
	public void searchKeepsDashboardsWithEveryKeywordByTheCreatorAndRating() throws Exception {
		start();
		File dir = library("Racing Red", "Racing Blue", "Blue Sky");
		// The creator search compares against the file owner's name, read here from the library
		// folder.
		String owner = Files.getOwner(dir.toPath()).getName();
		DownloadDashboards browse = browse();
		ListView list = list(browse, R.id.list);

		// The double space still yields two keywords, and only Racing Blue contains both.
		search(browse, "blue  racing", "", 0);
		assertEquals(Arrays.asList("Racing Blue"), rowLabels(list));
		// With the owner as creator, both files containing blue stay; another creator matches
		// nothing.
		search(browse, "blue", owner, 0);
		assertEquals(Arrays.asList("Racing Blue", "Blue Sky"), rowLabels(list));
		search(browse, "", "someone else", 0);
		assertEquals(0, list.getAdapter().getCount());
		// files in the folder are unrated
		search(browse, "", "", 1);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void detailsShowTheDashboardAndInstallCopiesAndSelectsIt() throws Exception {
		start();
		File dir = library("Racing Red", "Racing Blue", "Blue Sky");
		DownloadDashboards browse = browse();
		DashboardDetails details = details(browse, "Racing Blue");
		assertEquals("Racing Blue", text(details, R.id.dashboard_title));
		// 21 bytes is the length of "dashboard Racing Blue", the content library wrote.
		assertEquals("21 bytes", text(details, R.id.dashboard_size));
		assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date(new File(dir, "Racing Blue.dashxl").lastModified())),
				text(details, R.id.dashboard_date));
		assertEquals(Files.getOwner(dir.toPath()).getName(), text(details, R.id.dashboard_author));
		assertEquals("Racing Blue.dashxl, 21 bytes, from the dashboard library", text(details, R.id.dashboard_description));
		assertTrue(text(details, R.id.dashboard_version).startsWith("ver: 20"));
		details.findViewById(R.id.dashxl_net).performClick();
		// The site button starts an activity whose data string is the library's web address.
		assertEquals("http://www.dashboard-library.example", shadowOf(details).getNextStartedActivity().getDataString());

		details.findViewById(R.id.dashboard_install).performClick();
		idle();
		// The negative button continues. The file content is then copied into dashxl and becomes
		// the current dashboard, per both the skin-set title and NativeEngineDashboards.current.
		assertEquals("You are about to download this dashboard. Do you want to continue?", answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Racing Blue was downloaded and installed.", alert());
		assertEquals("dashboard Racing Blue", new String(Files.readAllBytes(dashxl("Racing Blue.dashxl").toPath())));
		assertEquals("Racing Blue", MainActivity.Dashboard_GetSkinSetTitle());
		assertEquals(dashxl("Racing Blue.dashxl").getPath(), NativeEngineDashboards.current.filepath);
	}

	@Test
	public void downloadingAnExistingFileAsksBeforeOverwritingIt() throws Exception {
		start();
		library("Racing Red", "Racing Blue");
		DashboardDetails details = details(browse(), "Racing Red");
		// Download alone copies the file without selecting it, so the current dashboard stays
		// Default.
		details.findViewById(R.id.dashboard_download).performClick();
		idle();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Racing Red was downloaded.", alert());
		assertEquals("Default", MainActivity.Dashboard_GetSkinSetTitle());
		// Changing the installed copy lets the test tell whether a later download overwrote it.
		Files.write(dashxl("Racing Red.dashxl").toPath(), "changed".getBytes());

		details.findViewById(R.id.dashboard_download).performClick();
		idle();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// On the overwrite prompt, positive declines and keeps "changed"; further down, negative
		// accepts, restoring the library content and installing it.
		assertEquals("This dashboard file already exists! Do you want to overwrite it?", answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("changed", new String(Files.readAllBytes(dashxl("Racing Red.dashxl").toPath())));

		details.findViewById(R.id.dashboard_install).performClick();
		idle();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("This dashboard file already exists! Do you want to overwrite it?", answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Racing Red was downloaded and installed.", alert());
		assertEquals("dashboard Racing Red", new String(Files.readAllBytes(dashxl("Racing Red.dashxl").toPath())));
		assertEquals("Racing Red", MainActivity.Dashboard_GetSkinSetTitle());
	}

	@Test
	public void resolutionChoicesAreStoredAndSettingsShowsThePercent() throws Exception {
		// Before any choice, the Settings row shows 100%.
		Settings settings = openFromHub("Settings", Settings.class);
		ListView rows = list(settings, R.id.settings_list_view);
		assertTrue(rowTexts(rows, "Dashboard resolution").contains("100%"));
		tapRow(settings, rows, "Dashboard resolution");
		SettingsDashboardResolutionActivity resolution = next(settings, SettingsDashboardResolutionActivity.class);
		ListView list = list(resolution, R.id.list);
		// Each tap is read back at once through JniCall(32, null) with % appended; the loop ends
		// on 75%.
		for (String percent : new String[]{"25%", "50%", "100%", "75%"}) {
			tapRow(resolution, list, percent);
			assertEquals(percent, MainActivity.JniCall(32, null) + "%");
		}
		// The last choice, 75%, must be the checked row at position 2.
		assertTrue(((CompoundButton)list.getAdapter().getView(2, null, list).findViewById(R.id.radio)).isChecked());
		back(settings);
		assertTrue(rowTexts(rows, "Dashboard resolution").contains("75%"));
	}
}
