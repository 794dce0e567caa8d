package com.sonyericsson.extras.liveware.sdk;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String LIBRARY_PACKAGE_NAME = "com.sonyericsson.extras.liveware.sdk";
	public final static String BUILD_TYPE = "release_no_pg";
}
