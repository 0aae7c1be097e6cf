package com.singular.mpos.sdk;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
