package com.belnevel.mediaapp;

/**
 * The kind of device this build is for.
 */
public class DeviceConfig
{
	public static final int DEVICE_STB = 1;

	// This build is not for an STB.
	public static int device = 0;
}
