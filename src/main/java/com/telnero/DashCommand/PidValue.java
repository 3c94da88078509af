package com.telnero.DashCommand;

/**
 * The value of one scanned PID, filled by the engine: the reading in English and metric units and
 * the English reading as display text (for example "On" for the MIL).
 */
public class PidValue
{
	public String EnglishValueString;
	public double EnglishValue;
	public double MetricValue;
}
