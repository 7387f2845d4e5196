package com.belnevel.mediaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.ui.PlayerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, from the launcher intent of its package; this is also the
 * README's start command. Job 1: the engine is told the display, package, build and DRM support,
 * its thread runs, and the main screen holds the video view and the hidden ads view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherIntentStartsEngineAndMainScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof MediaAppApplication);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage("kz.telecom.tv");
		Class<? extends Activity> activityClass =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(activityClass, launch).setup().get();

		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		assertEquals("NativeOnCreate " + size.x + " " + size.y + " kz.telecom.tv " + Build.DISPLAY + " false",
				Engine.waitFor("NativeOnCreate"));
		Engine.waitFor("NativeEngineThreadFunc");

		assertEquals(activity.getMainLayout(), activity.getVideoView().getParent());
		assertEquals(View.VISIBLE, activity.getVideoView().getVisibility());
		assertTrue(activity.getAdsView() instanceof PlayerView);
		assertEquals(View.GONE, activity.getAdsView().getVisibility());
	}
}
