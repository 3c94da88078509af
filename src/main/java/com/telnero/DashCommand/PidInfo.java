/*
 * Holds one PID's metadata and builds it from a "~"-separated string of ten fields per PID. It
 * also prepares a unit label for display and decides whether the PID is locked.
 */
package com.telnero.DashCommand;

public class PidInfo
{
	public String PID;
	public String PID_name;
	public String category;
	public String english_units;
	public String metric_units;
	public String descriptive_text;
	public boolean available;
	public boolean licensed;
	public String unitsStr;
	public String parameter_type;
	public String manufacturer;
	public int iconResourceId;
	/**
	 * Selection flag for display. It starts false and callers set it.
	 */
	public boolean is_selected;
	
	PidInfo(String newPID, String newPID_name, String newCategory,
			String newEnglishUnits, String newMetricUnits, String newDescription,
			boolean newAvailable, boolean newLicensed,String newParamType, String newManuf)
	{
		PID = newPID;
		PID_name = newPID_name;
		category = newCategory;
		english_units = newEnglishUnits;
		metric_units = newMetricUnits;
		descriptive_text = newDescription;
		available = newAvailable;
		licensed = newLicensed;
		unitsStr="";
		parameter_type= newParamType;
		manufacturer=newManuf;
		// The unit label appears only when both units are non-empty. Example: "psi" and "psi" give
		// "[psi]", while "mph" and "km/h" give "[mph, km/h]".
		if ((english_units.length()>0) && (metric_units.length())>0)
		{
			if (english_units.equals(metric_units))
				unitsStr = ("[" + english_units + "]");
			else
				unitsStr = ("[" + english_units + ", " + metric_units + "]");
		}
		iconResourceId = 0; // no icon
		is_selected = false;
	}
	// Parses a "~"-separated list with 10 fields per PID
	public static PidInfo[] PidInfoCreator(String newSuppPidListStr)
	{
		// The limit of -1 keeps trailing empty fields, so empty last fields do not shift later
		// records out of place.
		String[] pInfoStrings = newSuppPidListStr.split("~", -1);
		int numPidInfoStringsInArray = pInfoStrings.length;
		// Any leftover fields that do not fill a whole record are ignored. Example: 25 fields give
		// 2 PIDs and drop 5.
		int maxArrayLength = numPidInfoStringsInArray/10;
		boolean available, licenced;
		PidInfo[] result = new PidInfo[maxArrayLength];
		for (int i = 0; i < maxArrayLength; i++)
		{
			// Fields 6 and 7 are flags: only "0" means false, and any other text means true.
			available = !(pInfoStrings[(10*i+6)].equals("0"));
			licenced = !(pInfoStrings[(10*i+7)].equals("0"));
			result[i] = new PidInfo(pInfoStrings[(10*i)],
			pInfoStrings[(10*i+1)],
			pInfoStrings[(10*i+2)],
			pInfoStrings[(10*i+3)],
			pInfoStrings[(10*i+4)],
			pInfoStrings[(10*i+5)],
			available,
			licenced,
			pInfoStrings[(10*i+8)],
			pInfoStrings[(10*i+9)]
					);
			
		}
		return result;
	}
	/**
	 * A PID is unlocked when it is licensed or its parameter type is "Generic" or "Calc PID".
	 * Every other type is locked.
	 */
	public boolean isLocked()
	{
		if (licensed) // This item was licensed.. it can be used
			return false;
		
		if (parameter_type.equals("Generic")) // Generic always is unlocked
				return false;
	
		if (parameter_type.equals("Calc PID")) // Calculated pids are always unlocked
			return false;
		
		return true;
	}


	
}
