package com.peltatro.anpr.api;

import android.content.Context;

import com.peltatro.anpr.servicecommon.AnprServiceClient;

/**
 * The purpose of this class is to create a ANPR engine client for any parent component
 */
public class AnprEngineFactory {
	private AnprEngineFactory() {
	}
	
	/**
	 * Returns a new client on every call; the caller owns it and closes it.
	 */
	public static IAnprEngine createAnprEngine(Context context) {
		return new AnprServiceClient(context);
	}
}
