// Stand-in for the native engine (not rebuilt): skinsets (the dashboard view itself is not rebuilt) and the online dashboard library, here a folder on this machine.
package com.telnero.DashCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NativeEngineDashboards {

	static final String[][] DEFAULT_SKINS = {{"default", "Default", "default.dashxl"}, {"racing", "Racing", "racing.dashxl"}};
	static SkinsetInfo current = skin(DEFAULT_SKINS[0][0], DEFAULT_SKINS[0][1], DEFAULT_SKINS[0][2]);
	/** Downloads and views of each library dashboard, by id, as the library counts them. */
	static final Map<Integer, int[]> counts = new ConcurrentHashMap<>();
	static final int PAGE = 25;

	static SkinsetInfo skin(String name, String title, String path) {
		SkinsetInfo s = new SkinsetInfo();
		s.name = name;
		s.title = title;
		s.filepath = path;
		return s;
	}

	static SkinsetInfo[] defaultSkins() {
		SkinsetInfo[] skins = new SkinsetInfo[DEFAULT_SKINS.length];
		for (int i = 0; i < skins.length; i++)
			skins[i] = skin(DEFAULT_SKINS[i][0], DEFAULT_SKINS[i][1], DEFAULT_SKINS[i][2]);
		return skins;
	}

	/** The files of a folder, sorted by name (none when it is missing). */
	static File[] files(String dir) {
		File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	static String title(File f) {
		return f.getName().replaceFirst("\\.[^.]*$", "");
	}

	/** The dashboards installed in the folder: one file each, named and titled by its name. */
	static SkinsetInfo[] skinsIn(String dir) {
		File[] files = files(dir);
		SkinsetInfo[] skins = new SkinsetInfo[files.length];
		for (int i = 0; i < files.length; i++)
			skins[i] = skin(title(files[i]), title(files[i]), files[i].getAbsolutePath());
		return skins;
	}

	// ---- the online library: the folder named by the system property dashboard.library; the id
	// of a dashboard is its file's place in name order, from 1

	static File[] library() {
		return files(System.getProperty("dashboard.library"));
	}

	static File libraryFile(int id) {
		File[] files = library();
		return id >= 1 && id <= files.length ? files[id - 1] : null;
	}

	static int[] counts(int id) {
		return counts.computeIfAbsent(id, k -> new int[2]);
	}

	static String creator(File f) {
		try {
			return Files.getOwner(f.toPath()).getName();
		} catch (IOException e) {
			return "";
		}
	}

	static String sizeText(long bytes) {
		if (bytes < 1024)
			return bytes + " bytes";
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
	}

	/** One page of the dashboards whose title has every keyword, made by the creator, rated at least minRating. */
	static PListItem[] dashboards(int start, String keywords, String creator, String minRating, String sortBy) {
		// No one rates the files of the folder: each is unrated (0).
		float rating = 0;
		float min = minRating.equals("") || minRating.equals("Any") ? 0 : Float.parseFloat(minRating);
		List<Integer> found = new ArrayList<>();
		File[] files = library();
		for (int i = 0; i < files.length; i++) {
			String title = title(files[i]).toLowerCase(Locale.US);
			boolean match = rating >= min && (creator.trim().equals("") || creator(files[i]).equalsIgnoreCase(creator.trim()));
			for (String word : keywords.toLowerCase(Locale.US).trim().split("\\s+"))
				match &= title.contains(word);
			if (match)
				found.add(i + 1);
		}
		found.sort(sortBy.equals("Most Downloads") ? Comparator.comparingInt((Integer id) -> -counts(id)[0])
				: sortBy.equals("Most Views") ? Comparator.comparingInt((Integer id) -> -counts(id)[1])
				: sortBy.equals("Highest Rated") ? Comparator.comparingDouble((Integer id) -> -rating)
				: Comparator.comparingLong((Integer id) -> -files[id - 1].lastModified()));
		List<PListItem> page = new ArrayList<>();
		for (int i = start; i < found.size() && i < start + PAGE; i++) {
			int id = found.get(i);
			File f = files[id - 1];
			page.add(new PListItem(5, title(f), f.lastModified(), rating, sizeText(f.length()), "" + counts(id)[0],
					"" + counts(id)[1], null, creator(f), title(f), id));
		}
		return page.toArray(new PListItem[0]);
	}

	static void details(int fileId, DashboardStruct d) {
		File f = libraryFile(fileId);
		if (f == null) {
			d.SetExtraFields(0, "This dashboard is no longer in the library.", null, null, "");
			return;
		}
		counts(fileId)[1]++;
		d.SetExtraFields(fileId, f.getName() + ", " + f.length() + " bytes, from the dashboard library", null,
				f.getName(), new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(f.lastModified())));
	}

	/** Copies the library file into the dashxl folder (over any file there) and, if asked, installs it. */
	static void download(int dashId, String userFilename, String skinsetName, String title, boolean install) {
		File from = libraryFile(dashId);
		File to = new File(MainActivity.GetConfigDirPath() + "/dashxl/" + userFilename);
		try {
			if (from == null)
				throw new IOException("not in the library");
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			MainActivity.globalMainActivity.ShowAlertCallback("Download Dashboard", "Error: " + title + " could not be downloaded.");
			return;
		}
		counts(dashId)[0]++;
		if (install)
			current = skin(skinsetName, title, to.getAbsolutePath());
		MainActivity.globalMainActivity.ShowAlertCallback("Download Dashboard", title + (install ? " was downloaded and installed." : " was downloaded."));
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 27: current = skin((String)a[1], (String)a[2], (String)a[0]); return null;
		case 300:
			NativeEngine.callback("onGetDashXLDashboards", (Object)dashboards((Integer)a[0], (String)a[1], (String)a[3], (String)a[4], (String)a[5]));
			return null;
		case 302: download((Integer)a[0], (String)a[1], (String)a[2], (String)a[3], (Boolean)a[4]); return null;
		case 303: return null;
		}
		return null;
	}
}
