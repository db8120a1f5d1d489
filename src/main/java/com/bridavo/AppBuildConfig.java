package com.bridavo;

import com.jalriria.popslots.BuildConfig;

public class AppBuildConfig
{
	/**
	 * Single shared BuildConfig for com.bridavo code to read build fields.
	 */
	public static final BuildConfig config = new BuildConfig();
}
