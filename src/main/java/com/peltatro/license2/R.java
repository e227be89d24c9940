package com.peltatro.license2;

public final class R {
	private R() {
	}
}
