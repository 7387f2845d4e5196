/*
 * Calls the application object's analytics, crash-report and memory-trim jobs directly and checks
 * what each one leaves behind. Analytics hits are read back from the GoogleAnalytics log tag, and
 * crash reports from the files Crashlytics writes under Firebase's files directory. Trim levels
 * are read from the engine's reported lines. The analytics steps depend on their order, because
 * the hits are read by index 0, 1 and 2.
 */
package com.belnevel.mediaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs that the engine runs on the application object: analytics, crash reports and memory
 * trim.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationJobsTest
{
	private final MediaAppApplication app = (MediaAppApplication) RuntimeEnvironment.getApplication();

	/**
	 * Each message logged under the GoogleAnalytics tag is one hit, in the order it was sent.
	 */
	private static List<String> hits()
	{
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics"))
		{
			hits.add(item.msg);
		}
		return hits;
	}

	@Test
	public void analyticsHitsCarryScreenDimensionsMetricsSessionAndEvent()
	{
		Map<Integer, String> dimensions = new HashMap<>();
		dimensions.put(1, "tv");
		Map<Integer, String> metrics = new HashMap<>();
		metrics.put(1, "12.5");
		// This metric is not a number, so the screen hit must leave cm2 out.
		metrics.put(2, "n/a");

		// Before analyticsInit there is no tracker, so this sends nothing.
		app.analyticsSendScreenHit(dimensions, metrics, "Home");
		assertTrue(hits().isEmpty());

		// UA-1 becomes the tid of every hit that follows.
		app.analyticsInit("UA-1", 50);
		// The parameter stays on the tracker, so later hits carry it.
		app.analyticsSetParameter("&uid", "user");
		app.analyticsSendScreenHit(dimensions, metrics, "Home");
		String screen = hits().get(0);
		assertTrue(screen, screen.contains("&t=screenview") && screen.contains("&cd=Home") && screen.contains("&cd1=tv")
				&& screen.contains("&cm1=12.5") && screen.contains("&uid=user") && screen.contains("&tid=UA-1"));
		// A plain screen hit carries no session control.
		assertFalse(screen, screen.contains("&cm2") || screen.contains("&sc="));

		// Null maps add no custom dimensions, and this hit starts a session with sc=start and the
		// screen name.
		app.analyticsRestartSession(null, null, "Start");
		String session = hits().get(1);
		assertTrue(session, session.contains("&sc=start") && session.contains("&cd=Start") && !session.contains("&cd1"));

		app.analyticsSendEvent(dimensions, metrics, "player", "play", "channel", 3);
		String event = hits().get(2);
		assertTrue(event, event.contains("&t=event") && event.contains("&ec=player") && event.contains("&ea=play")
				&& event.contains("&el=channel") && event.contains("&ev=3") && event.contains("&cd1=tv"));

		// A second analyticsInit keeps the existing tracker instead of making a new one.
		Object tracker = MediaAppApplication.getAnalyticsTracker();
		app.analyticsInit("UA-2", 1);
		assertSame(tracker, MediaAppApplication.getAnalyticsTracker());
	}

	@Test
	public void glExceptionsAreRecordedInCrashlytics() throws Exception
	{
		// Only the NoOpenGLSurface type is recorded, as a NoOpenGLSurfaceException with its
		// message; the other type is not written.
		app.sendExceptionToCrashlytics("NoOpenGLSurface", "surface lost");
		app.sendExceptionToCrashlytics("OtherException", "not recorded");

		// The report may be written later, so the test polls up to 300 times at 20 ms, about 6 s.
		for (int i = 0; i < 300 && !crashlyticsFilesHold("surface lost"); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(crashlyticsFilesHold("NoOpenGLSurfaceException"));
		assertTrue(crashlyticsFilesHold("surface lost"));
		// Checked after the wait, so the dropped message had the same time to appear.
		assertFalse(crashlyticsFilesHold("not recorded"));
	}

	private boolean crashlyticsFilesHold(String text) throws Exception
	{
		List<File> files = new ArrayList<>();
		// Crashlytics writes under the files of the app that first initialized Firebase in this process.
		collect(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), files);
		for (File file : files)
		{
			// ISO-8859-1 maps every byte to one char, so binary report files decode without error
			// and ASCII text in them is still found.
			if (new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(text))
			{
				return true;
			}
		}
		return false;
	}

	private static void collect(File dir, List<File> files)
	{
		File[] children = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, which is treated as empty.
		for (File child : children == null ? new File[0] : children)
		{
			if (child.isDirectory())
			{
				collect(child, files);
			}
			else
			{
				files.add(child);
			}
		}
	}

	@Test
	public void memoryTrimReachesTheEngine() throws Exception
	{
		// The level reaches the engine as its int value, 10.
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals("NativeOnTrimMemory 10", Engine.waitFor("NativeOnTrimMemory"));
	}
}
