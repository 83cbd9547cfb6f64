/*
 * Checks that the app starts through the runtime: the Application is MainApplication,
 * MonoPackageManager holds it, and every assembly listed in the resources is loaded. The launcher
 * activity is then driven through its lifecycle. The calls recorded during each phase are matched
 * against the SplashScreen methods expected.
 */
package talnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import mono.MonoPackageManager;
import mono.MonoPackageManager_Resources;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AndroidHostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The README's start command: the launcher intent starts the app through the runtime. */
@RunWith(AndroidHostRunner.class)
public class AppStartTest
{
	@Test
	public void launcherStartsSplashScreenThroughTheRuntime () throws Exception
	{
		Application app = RuntimeEnvironment.getApplication ();
		assertTrue (app instanceof MainApplication);
		assertSame (app, MonoPackageManager.Context);
		assertEquals (MonoPackageManager_Resources.Assemblies.length, MonoPackageManager.getAssemblies ().size ());
		assertEquals (MainApplication.class, Runtime.registration (MainApplication.class).type);

		Intent launch = app.getPackageManager ().getLaunchIntentForPackage (app.getPackageName ());
		// Remembers the size of the call list, so only calls made during launch are inspected.
		int from = Runtime.calls ().size ();
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName (launch.getComponent ().getClassName ());
		// The launcher class comes from the launch intent's component, so the test follows
		// whatever activity the manifest marks as launcher.
		ActivityController<Activity> controller = Robolectric.buildActivity (launcher, launch).create ().start ().postCreate (null).resume ();
		List<String> calls = new ArrayList<> ();
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ())) {
			System.out.println (call.managedType + " " + call.method);
			calls.add (call.toString ());
		}
		assertTrue (controller.get () instanceof SplashScreen);
		// onResume must be the last call of the launch; onCreate and onStart only have to appear
		// somewhere before it.
		assertEquals ("TaxiTabletUniversal.Droid.SplashScreen.onResume", calls.get (calls.size () - 1));
		assertTrue (calls.containsAll (List.of ("TaxiTabletUniversal.Droid.SplashScreen.onCreate", "TaxiTabletUniversal.Droid.SplashScreen.onStart")));

		from = Runtime.calls ().size ();
		controller.visible ().pause ().stop ().destroy ();
		List<String> later = new ArrayList<> ();
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ()))
			later.add (call.method);
		// Exactly these three calls, in this order. visible adds onAttachedToWindow, and stop adds
		// no call of its own.
		assertEquals (List.of ("onAttachedToWindow", "onPause", "onDestroy"), later);
	}
}
