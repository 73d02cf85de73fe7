package com.zalvilor.android.airshare;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("false");
	public final static String APPLICATION_ID = "com.zalvilor.android.hishare";
	public final static String BUILD_TYPE = "release";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 20170302;
	public final static String VERSION_NAME = "1.0.22";
	public static final Boolean DEBUG_LOGGING_ENABLED = false;
}
