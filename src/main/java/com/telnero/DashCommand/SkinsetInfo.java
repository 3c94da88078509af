package com.telnero.DashCommand;

/**
 * One dashboard skin set: the internal name the engine reports as the current one, the title shown
 * in the list, and the path of its file.
 */
public class SkinsetInfo
{
	public String name;
	public String title;
	public String filepath;
}
