/*
 * Holds a PID script's unique id, name and manufacturer in public fields set by the
 * package-private constructor.
 */
package com.telnero.DashCommand;

public class ObdiiPidScriptInfo{
	public String uniqueId;
	public String name;
	public String manufacturer;
	
	ObdiiPidScriptInfo(String strUniqueId, String strName, String strManufacturer){
		uniqueId = strUniqueId;
		name = strName;
		manufacturer = strManufacturer;
	}
};
