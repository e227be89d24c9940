/*
 * Maps ANPR numeric error codes to short English descriptions, with 0 for success and failures
 * numbered from 30000 upward. getErrorDesc returns the text for a code it knows and "Unknown
 * error" for any other value; for example 30005 gives "Invalid parameters" and 12 gives "Unknown
 * error".
 */
package com.peltatro.anpr.api;

public class AnprErrors {

	public final static int SUCCESS							= 0;
	public final static int GENERIC_ERROR 					= 30000;
	public final static int FAILED_TO_START_CAPTURE 		= 30001;
	public final static int FAILED_TO_START_VIDEO_RECORDING = 30002;
	public final static int SERVICE_DISCONNECTED			= 30003;
	public final static int FAILED_TO_RECOGNIZE				= 30004;
	public final static int INVALID_PARAMETERS				= 30005;
	public final static int INVALID_STATE					= 30006;
	public final static int INVALID_HIGH_RES_DEVICE			= 30007;
	public final static int LOW_SYSTEM_MEMORY				= 30008;
	public final static int FAILED_TO_SETUP_SESSION			= 30009;

	public static String getErrorDesc(int errorCode) {
		switch (errorCode) {
			case SUCCESS: 							return "No error";
			case GENERIC_ERROR:						return "Generic error";
			case FAILED_TO_START_CAPTURE:			return "Failed to start Capture";
			case FAILED_TO_START_VIDEO_RECORDING: 	return "Failed To start Video Recording";
			case SERVICE_DISCONNECTED:				return "Service disconnected";
			case FAILED_TO_RECOGNIZE:				return "Failed to recognize";
			case INVALID_PARAMETERS:				return "Invalid parameters";
			case INVALID_STATE:						return "Invalid State";
			case INVALID_HIGH_RES_DEVICE: 			return "Invalid high resolution device";
			case LOW_SYSTEM_MEMORY:					return "Low system memory";
			default: 								return "Unknown error";
		}
	}
}
