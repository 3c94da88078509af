// Stand-in for the native engine (not rebuilt): skinsets (the dashboard view itself is not rebuilt) and the online dashboard library, here a folder on this machine.
package com.telnero.DashCommand;

import java.io.File;

class NativeEngineDashboards {

	static final String[][] DEFAULT_SKINS = {{"default", "Default", "default.dashxl"}, {"racing", "Racing", "racing.dashxl"}};
	static SkinsetInfo current = skin(DEFAULT_SKINS[0][0], DEFAULT_SKINS[0][1], DEFAULT_SKINS[0][2]);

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

	/** The dashboards installed in the folder: one file each, titled by its name. */
	static SkinsetInfo[] skinsIn(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return new SkinsetInfo[0];
		SkinsetInfo[] skins = new SkinsetInfo[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName().replaceFirst("\\.[^.]*$", "");
			skins[i] = skin(name, name, files[i].getAbsolutePath());
		}
		return skins;
	}

	static void details(int fileId, DashboardStruct d) {
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 27: current = skin((String)a[1], (String)a[2], (String)a[0]); return null;
		case 300: NativeEngine.callback("onGetDashXLDashboards", (Object)new PListItem[0]); return null;
		case 302: case 303: return null;
		}
		return null;
	}
}
