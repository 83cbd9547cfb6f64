/*
 * Attaches one of each listed fragment view to a Robolectric activity, takes the activity through
 * pause, stop and destroy, and checks which callbacks the views forward to the runtime. Only calls
 * recorded after the attach begins are read, so calls from activity setup or earlier tests do not
 * count. Every view must forward onCreate except the two dispatch ring views, and FormsWizardView
 * must forward onCreate, onResume, onPause and onDestroy in lifecycle order.
 */
package elvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import host.AndroidHostRunner;
import java.util.ArrayList;
import java.util.List;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Fragment views attached to an activity hand their callbacks to the runtime. */
@RunWith(AndroidHostRunner.class)
public class FragmentViewsTest
{
	@Test
	public void viewsAttachedToAnActivityReachTheRuntime ()
	{
		List<BaseFragmentView_1> views = List.of (new DeviceVerificationView (), new DevicesView (), new DisclaimerView (),
			new DispatchRingLostView (), new DispatchRingOfferView (), new DispatchSystemSelectionView (), new DriverEnquiryView (),
			new DriverFixedPriceView (), new EndOfShiftReconciliationView (), new ExternalAvailabilityView (), new FixedPriceMatrixView (),
			new FormsWizardView (7));
		// setup() brings the activity to resumed, so each fragment added afterwards is moved up to
		// the activity's state as soon as its transaction commits.
		ActivityController<Activity> controller = Robolectric.buildActivity (Activity.class).setup ();
		FragmentManager fragments = controller.get ().getFragmentManager ();
		// The index into the shared call list where this test's own calls begin.
		int from = Runtime.calls ().size ();
		for (Fragment view : views)
			fragments.beginTransaction ().add (view, view.getClass ().getSimpleName ()).commitNow ();
		// Pausing, stopping and destroying the activity sends the attached fragments their
		// remaining lifecycle callbacks.
		controller.pause ().stop ().destroy ();

		List<String> calls = new ArrayList<> ();
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ()))
			calls.add (call.toString ());
		for (BaseFragmentView_1 view : views) {
			// The expected runtime type is built from the Java class's simple name, so renaming a
			// view class changes the call the test looks for.
			String type = "TaxiTabletUniversal.Droid.Views." + view.getClass ().getSimpleName ();
			boolean forwardsCreate = !(view instanceof DispatchRingLostView || view instanceof DispatchRingOfferView);
			// The type name serves as the failure message, naming the view that broke the rule.
			assertEquals (type, forwardsCreate, calls.contains (type + ".onCreate"));
		}
		String wizard = "TaxiTabletUniversal.Droid.Views.FormsWizardView.";
		// indexOf finds each callback's first call, so these three checks together put the four
		// first calls in lifecycle order.
		assertTrue (calls.indexOf (wizard + "onCreate") < calls.indexOf (wizard + "onResume"));
		assertTrue (calls.indexOf (wizard + "onResume") < calls.indexOf (wizard + "onPause"));
		assertTrue (calls.indexOf (wizard + "onPause") < calls.indexOf (wizard + "onDestroy"));
	}
}
