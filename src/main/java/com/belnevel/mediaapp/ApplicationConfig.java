package com.belnevel.mediaapp;

/**
 * The application this build is.
 */
public class ApplicationConfig
{
	public static final int APPLICATION_MEGAFON_VIDEOSTRONG = 1;
	public static final int APPLICATION_MEGAFON_Q5 = 2;

	// This build (kz.telecom.tv) is neither of the applications above.
	public static int app = 0;
}
