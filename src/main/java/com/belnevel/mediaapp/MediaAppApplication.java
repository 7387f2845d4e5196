/*
 * Sets up the process at startup, drives a native engine through JNI, and holds analytics state
 * that native code can use later. The native library is loaded when the class loads. onCreate
 * first installs a TLS provider. Only in the process named PACKAGE_ID does it measure the display,
 * decide Widevine support and call NativeOnCreate, then start Firebase and the native engine
 * thread. AppMetrica and its push service are activated in every process. One static Google
 * Analytics instance and tracker are set by analyticsInit, and each send method does nothing until
 * then.
 */
package com.belnevel.mediaapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;

import androidx.media3.common.util.Util;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belnevel.symphony.SymphonyActivity;
import com.belnevel.symphony.TextInput;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;
import io.appmetrica.analytics.push.AppMetricaPush;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class MediaAppApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{

	/**
	 * Compared with the current process name in onCreate and also handed to native code as the
	 * package id.
	 */
	private static final String PACKAGE_ID = "kz.telecom.tv";

	private static final String LOG_TAG = "SymphonyJava";
	private Thread m_engineThread;

	private static final String WIDEVINE_DRM_SCHEME = "widevine";

	/**
	 * Static, so these are shared across the process and stay null until analyticsInit sets them.
	 */
	private static GoogleAnalytics mAnalytics;
	private static Tracker mAnalyticsTracker;

	public static GoogleAnalytics getAnalytics()
	{
		return mAnalytics;
	}

	public static Tracker getAnalyticsTracker()
	{
		return mAnalyticsTracker;
	}

	/**
	 * Throws the matching local exception and catches it at once, so Crashlytics records it with
	 * the current stack trace. Any other name throws nothing and records nothing. A null name
	 * raises a NullPointerException inside the try, and that exception is recorded instead.
	 */
	public void sendExceptionToCrashlytics( String exceptionClassName, String exceptionCauseMessage )
	{
		try
		{
			if ( exceptionClassName.compareTo( NO_OPENGL_CONTEXT_EXCEPTION ) == 0 )
			{
				throw new NoOpenGLContextException(exceptionCauseMessage);
			}
			else if ( exceptionClassName.compareTo( NO_OPENGL_SURFACE_EXCEPTION ) == 0 )
			{
				throw new NoOpenGLSurfaceException(exceptionCauseMessage);
			}
		}
		catch( Exception e )
		{
			Log.d( LOG_TAG, "catch( SmotreshkaTestException e )");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private static final String NO_OPENGL_CONTEXT_EXCEPTION = "NoOpenGLContext";
	private static final String NO_OPENGL_SURFACE_EXCEPTION = "NoOpenGLSurface";

	/**
	 * Inner classes that exist only as labels for errors recorded through
	 * sendExceptionToCrashlytics.
	 */
	class NoOpenGLContextException extends Exception
	{
		NoOpenGLContextException()
		{
			super();
		}

		NoOpenGLContextException(String message)
		{
			super(message);
		}
	}


	class NoOpenGLSurfaceException extends Exception
	{
		NoOpenGLSurfaceException()
		{
			super();
		}

		NoOpenGLSurfaceException(String message)
		{
			super(message);
		}
	}

	/**
	 * Runs once when the class loads, before any native method here can be called; if the library
	 * is missing, loading the class fails.
	 */
	static
	{
		System.loadLibrary("MediaApp");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Lets Play services update the security provider, then builds a TLSv1.2 context and engine.
	 * Either failure is printed and ignored, so startup goes on.
	 */
	private void enableTLSv12Support()
	{
		//
		// Enable TLSv1.2
		//
		try
		{
			ProviderInstaller.installIfNeeded(getApplicationContext());
			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLSv1.2");
			// With null arguments, the context uses the default key managers, trust managers and
			// random source.
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		}
		catch (GooglePlayServicesRepairableException |
				GooglePlayServicesNotAvailableException |
				NoSuchAlgorithmException |
				KeyManagementException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate()
	{
		// Runs first, before any of the SDK setup below.
		enableTLSv12Support();

		// Registered here and removed again in onTerminate.
		registerActivityLifecycleCallbacks(this);

		// Null when the ActivityManager or its process list is unavailable; equals then fails, and
		// native setup is skipped.
		String currentProcessName = MediaAppApplication.getCurrentProcessName(getApplicationContext());

		if (PACKAGE_ID.equals(currentProcessName))
		{
			// Build context
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			int width = size.x;
			int height = size.y;

			// The forced-off check runs first; if it is true, MediaDrm is never queried. Otherwise
			// the Widevine UUID from Media3 is tested with MediaDrm.
			final boolean isDrmSupported =
					isDrmDisabledForcibly() ? false : MediaDrm.isCryptoSchemeSupported(Util.getDrmUuid(WIDEVINE_DRM_SCHEME));

			// Build.DISPLAY is passed as the fingerprint argument.
			NativeOnCreate( width, height, PACKAGE_ID, Build.DISPLAY, getAssets(), isDrmSupported );
			FirebaseApp.initializeApp(this);
			initHmsAnalytics();

			// start the engine
			if( m_engineThread == null )
			{
				m_engineThread = new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						// Blocks inside native code on the thread named EngineThread, and the
						// thread ends when this call returns.
						NativeEngineThreadFunc( );
					}
				},
					"EngineThread" );
				m_engineThread.start( );
			}
		}
		super.onCreate();

		// Creating an extended library configuration.
		AppMetricaConfig config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
		// Initializing the AppMetrica SDK.
		AppMetrica.activate(getApplicationContext(), config);
		// Runs in every process, after the platform onCreate, unlike the native setup above.
		AppMetrica.enableActivityAutoTracking(this);
		AppMetricaPush.activate( getApplicationContext() );
	}

	/**
	 * True only when the device model and the configured application both match.
	 */
	public static boolean isMegafonVideostrong()
	{
		return Build.MODEL.equals( "ampere" ) &&
			( ApplicationConfig.app == ApplicationConfig.APPLICATION_MEGAFON_VIDEOSTRONG );
	}

	/**
	 * Needs both the configured application and the brand to match. isDrmDisabledForcibly needs
	 * only one of them.
	 */
	public static boolean isMegafonQ5()
	{
		return ( ApplicationConfig.app == ApplicationConfig.APPLICATION_MEGAFON_Q5 &&
			Build.BRAND.equals( "Sumavision_Q5" ) );
	}

	/**
	 * Finds this process by scanning the running processes for its pid, and returns null if none
	 * matches.
	 */
	private static String getCurrentProcessName( Context context )
	{
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService( ACTIVITY_SERVICE );
		if ( manager == null )
		{	return null; }

		List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
		if (processList == null)
		{	return null; }

		for (ActivityManager.RunningAppProcessInfo processInfo : processList)
		{
			if (processInfo.pid == pid)
			{
				return processInfo.processName;
			}
		}
		return null;
	}

	private static boolean isDrmDisabledForcibly()
	{
		// Either condition alone is enough. For example, a device with the matching brand but
		// another configured application still has DRM turned off.
		return ApplicationConfig.app == ApplicationConfig.APPLICATION_MEGAFON_Q5 ||
			Build.BRAND.equals( "Sumavision_Q5" );
	}

	/**
	 * Implemented in the native library loaded by the static initializer above.
	 */
	public native void NativeOnCreate( int width, int height, String packageID, String fingerPrint, AssetManager assets, boolean isDrmSupported );

	public native void NativeOnTrimMemory( String level );

	public native void NativeEngineThreadFunc( );

	@Override
	public void onLowMemory()
	{
		Log.w( LOG_TAG, "MediaAppApplication->onLowMemory( )" );
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory( int level )
	{
		// The level is passed as a decimal string, so level 15 becomes "15", and native code sees
		// it before the platform handler.
		NativeOnTrimMemory( String.valueOf( level ) );
		super.onTrimMemory( level );
	}

	@Override
	public void onTerminate()
	{
		Log.w( LOG_TAG, "MediaAppApplication->onTerminate( )" );
		unregisterActivityLifecycleCallbacks(this);

		super.onTerminate();
	}

	// analytics
	public void analyticsInit( final String trackingId, final int sampleRate )
	{
		// Returns early once both objects exist, so later calls keep the first tracking id and
		// sample rate.
		if( mAnalytics != null && mAnalyticsTracker != null )
		{	return; }

		mAnalytics = GoogleAnalytics.getInstance( this );
		mAnalytics.enableAutoActivityReports( this );
		// Queued hits are sent every 30 seconds.
		mAnalytics.setLocalDispatchPeriod( 30 );
		mAnalyticsTracker = mAnalytics.newTracker( trackingId );
		mAnalyticsTracker.enableExceptionReporting( true );
		mAnalyticsTracker.enableAdvertisingIdCollection( true );
		// The sample rate is a percentage, and the int is widened to a double.
		mAnalyticsTracker.setSampleRate( sampleRate );
	}

	public void analyticsSetParameter( final String name, final String value)
	{
		// Before analyticsInit, parameters are dropped and not kept for later.
		if( mAnalyticsTracker == null )
		{	return; }

		mAnalyticsTracker.set( name, value );
	}

	/**
	 * Works like analyticsSendScreenHit, but the hit also starts a new session.
	 */
	public void analyticsRestartSession(  final Map<Integer, String> dimensions, final Map<Integer, String> metrics, final String screenName )
	{
		if( mAnalyticsTracker == null )
		{	return; }

		// The screen name is stored on the tracker, so later hits also carry it until it is set
		// again.
		mAnalyticsTracker.setScreenName( screenName );
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		analyticsSetDimensionsAndMetrics( dimensions, metrics, builder );
		builder.setNewSession();
		mAnalyticsTracker.send( builder.build() );
	}

	public void analyticsSendScreenHit( final Map<Integer, String> dimensions, final Map<Integer, String> metrics, final String screenName )
	{
		if( mAnalyticsTracker == null )
		{	return; }

		mAnalyticsTracker.setScreenName( screenName );
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		analyticsSetDimensionsAndMetrics( dimensions, metrics, builder );
		mAnalyticsTracker.send( builder.build() );
	}

	/**
	 * Dimensions and metrics are added before the category, action, label and value; all go out as
	 * one event hit.
	 */
	public void analyticsSendEvent( final Map<Integer, String> dimensions, final Map<Integer, String> metrics, final String category, final String action, final String label, int value )
	{
		if( mAnalyticsTracker == null )
		{	return; }

		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		analyticsSetDimensionsAndMetrics(dimensions, metrics, builder);
		builder.setCategory( category );
		builder.setAction( action );
		builder.setLabel( label );
		builder.setValue( value );
		mAnalyticsTracker.send( builder.build() );
	}

	/**
	 * Copies dimensions as given. Metrics are parsed as floats: "12.5" becomes 12.5f, while "abc"
	 * or a null value throws and that entry is skipped. A null map adds nothing.
	 */
	private void analyticsSetDimensionsAndMetrics( final Map<Integer, String> dimensions, final Map<Integer, String> metrics, HitBuilders.ScreenViewBuilder builder )
	{
		if( dimensions != null )
		{
			for( Map.Entry<Integer, String> entry: dimensions.entrySet() )
			{
				builder.setCustomDimension( entry.getKey(), entry.getValue() );
			}
		}

		if( metrics != null )
		{
			for( Map.Entry<Integer, String> entry: metrics.entrySet() )
			{
				try
				{
					float value = Float.parseFloat( entry.getValue() );
					builder.setCustomMetric( entry.getKey(), value );
				}
				catch( Exception e )
				{
					// metrics that are not numbers are skipped
				}
			}
		}
	}

	/**
	 * Applies the same rules as the screen-view overload; a second copy exists because the event
	 * builder is a separate type.
	 */
	private void analyticsSetDimensionsAndMetrics( final Map<Integer, String> dimensions, final Map<Integer, String> metrics, HitBuilders.EventBuilder builder)
	{
		if( dimensions != null )
			for( Map.Entry<Integer, String> entry: dimensions.entrySet() )
			{
				builder.setCustomDimension( entry.getKey(), entry.getValue() );
			}

		if( metrics != null )
			for( Map.Entry<Integer, String> entry: metrics.entrySet() )
			{
				try
				{
					float value = Float.parseFloat( entry.getValue() );
					builder.setCustomMetric( entry.getKey(), value );
				}
				catch( Exception e )
				{
					// metrics that are not numbers are skipped
				}
			}
	}

	private void initHmsAnalytics()
	{

	}

	public static void showCustomKeyboard( final SymphonyActivity activity, final TextInput textInput, InputConnection inputConnection )
	{
	}

	public static void hideCustomKeyboard()
	{
	}

	// Activity Lifecycle Callback.

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{

	}

	/**
	 * These callbacks are registered in onCreate, but each body is empty, so activity events cause
	 * no action here.
	 */
	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed( Activity activity )
	{

	}

	@Override
	public void onActivityPaused( Activity activity )
	{

	}

	@Override
	public void onActivityStopped( Activity activity )
	{

	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState )
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}
}
