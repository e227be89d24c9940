package com.melnorix.uvccamera;

public final class R {
	private R() {}	// this class is not publicly instantiable
 }
