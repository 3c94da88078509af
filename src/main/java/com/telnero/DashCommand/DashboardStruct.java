/*
 * Mutable record of one dashboard's listing fields plus its decoded image, filled in stages and
 * read by the detail screen and the download call.
 */
package com.telnero.DashCommand;

import android.graphics.Bitmap;

public class DashboardStruct {
	public int dashId = 0;
	public int fileId = 0;
	public String title = null;
	public String size = null;
	public String date = null;
	public String version = null;
	public String description = null;
	public String author = null;
	public Bitmap image = null;
	public String imageUrl = null;
	public String userFilename = null;
	public String skinsetName = null;

	/**
	 * Sets five fields at once; fileName is stored as userFilename, and every other field keeps
	 * its value.
	 */
	public void SetExtraFields(int dashId, String description, String imageUrl,
			String fileName, String version) {
		this.dashId = dashId;
		this.description = description;
		this.imageUrl = imageUrl;
		this.userFilename = fileName;
		this.version = version;
	}

}
