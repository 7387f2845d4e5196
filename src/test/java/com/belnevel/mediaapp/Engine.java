package com.belnevel.mediaapp;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Calls the app as the engine does, from its own thread while the main looper runs, and reads what
 * the engine stand-in reported: its "MediaAppEngine" log lines.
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

	/** Runs the work on an engine thread while this thread idles the main looper, and returns its result. */
	public static <T> T call(Callable<T> work) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(work);
		new Thread(task, "EngineThread").start();
		while (!task.isDone())
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(1);
		}
		ShadowLooper.idleMainLooper();
		return task.get();
	}

	public static int count(String line)
	{
		int count = 0;
		for (String reported : lines())
		{
			count += reported.equals(line) ? 1 : 0;
		}
		return count;
	}

	/** Idles the main looper, with the clock running, until a line starting with the prefix is reported, and returns it. */
	public static String waitFor(String prefix) throws InterruptedException
	{
		return waitFor(prefix, 1);
	}

	/** Idles the main looper, with the clock running, until the given number of lines start with the prefix. */
	public static String waitFor(String prefix, int times) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			int found = 0;
			for (String line : lines())
			{
				if (line.startsWith(prefix) && ++found == times)
				{
					return line;
				}
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		fail("engine never reported " + prefix + " " + times + " times: " + lines());
		return null;
	}
}
