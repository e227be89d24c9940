/*
 * Pairs an integer result code, for which three constants are declared, with a text description of
 * the outcome.
 */
package com.peltatro.anpr.reporting;

public class ReportIssueTaskResult {

	public static final int SUCCESS = 0;
	public static final int GENERIC_ERROR = -1;
	public static final int CONNECTION_ERROR = -2;
	
	public int ResultCode;
	public String Desc;
	
	public ReportIssueTaskResult(int rc, String desc){
		ResultCode=rc;
		Desc=desc;
	}
}
