package com.belnevel.mediaapp;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the engine stand-in reported: its "MediaAppEngine" log lines.
 */
public class Engine
{
	public static List<String> lines()
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaAppEngine"))
		{
			lines.add(item.msg);
		}
		return lines;
	}

	/** Idles the main looper until a line starting with the prefix is reported, and returns it. */
	public static String waitFor(String prefix) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			for (String line : lines())
			{
				if (line.startsWith(prefix))
				{
					return line;
				}
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		fail("engine never reported " + prefix + ": " + lines());
		return null;
	}
}
