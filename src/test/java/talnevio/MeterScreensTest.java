/*
 * Drives the two meter screens and the close screen through their lifecycles and checks the call
 * log that mono.android.Runtime keeps. Each test notes the log's size first, acts, and then
 * compares only the calls recorded after that point. This works because the log also holds calls
 * from earlier tests. A call shows in the log only if it reached the runtime, and the views it
 * left behind show that the platform's method still ran afterwards.
 */
package talnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import host.AndroidHostRunner;
import java.util.ArrayList;
import java.util.List;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The meter and close screens hand their callbacks to the runtime, which runs the platform's. */
@RunWith(AndroidHostRunner.class)
public class MeterScreensTest
{
	/**
	 * Gives each call logged after index from as "type.method". from must not be larger than the
	 * log's size, or subList throws.
	 */
	private static List<String> callsSince (int from)
	{
		List<String> calls = new ArrayList<> ();
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ()))
			calls.add (call.toString ());
		return calls;
	}

	@Test
	public void meterScreensShowTheirContentThroughTheRuntime ()
	{
		for (Class<? extends Activity> screen : List.of (SoftMeterActivity.class, IvtSoftMeterActivity.class)) {
			// Expected names are the class's simple name under this namespace, for example
			// TaxiTabletUniversal.Droid.SoftMeterActivity.
			String type = "TaxiTabletUniversal.Droid." + screen.getSimpleName ();
			int from = Runtime.calls ().size ();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity (screen).create ().start ().resume ();
			Activity activity = controller.get ();
			FrameLayout content = activity.findViewById (android.R.id.content);

			TextView meter = new TextView (activity);
			activity.setContentView (meter);
			// The view ends up in the platform's content frame, so the platform's setContentView
			// still ran after the runtime logged the call.
			assertSame (meter, content.getChildAt (0));
			TextView fare = new TextView (activity);
			activity.setContentView (fare, new ViewGroup.LayoutParams (10, 20));
			assertSame (fare, content.getChildAt (0));
			// A height of 20 shows that the two-argument overload passed its LayoutParams on to
			// the platform.
			assertEquals (20, fare.getLayoutParams ().height);
			activity.setContentView (android.R.layout.simple_list_item_1);
			assertTrue (content.getChildAt (0) instanceof TextView);
			activity.onLowMemory ();
			// onStart, onPause and onStop are missing from the list below, so only the callbacks
			// listed there reach the runtime.
			controller.pause ().stop ().destroy ();

			assertEquals (List.of (type + ".onCreate", type + ".onResume", type + ".setContentView", type + ".setContentView",
				type + ".setContentView", type + ".onLowMemory", type + ".onDestroy"), callsSince (from));
			// Index from + 2 is the first setContentView, and its argument must be the very view
			// that was passed in.
			assertSame (meter, Runtime.calls ().get (from + 2).arguments [0]);
		}
	}

	@Test
	public void backPressGoesThroughTheBaseToTheScreensOwnManagedType ()
	{
		AppCloseActivity activity = Robolectric.buildActivity (AppCloseActivity.class).setup ().get ();
		// The offset is taken after setup(), so the start-up callbacks are left out and only the
		// back press is compared.
		int from = Runtime.calls ().size ();
		activity.onBackPressed ();
		assertEquals (List.of ("TaxiTabletUniversal.Droid.AppCloseActivity.onBackPressed"), callsSince (from));
		// The activity finishing shows that the call went on to the platform's onBackPressed after
		// it was logged.
		assertTrue (activity.isFinishing ());
	}
}
