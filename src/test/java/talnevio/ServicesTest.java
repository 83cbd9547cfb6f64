/*
 * Checks that each service callback is logged by mono.android.Runtime under the running service's
 * own managed type and keeps its arguments. It also checks that the platform's result still comes
 * back to the caller. Finally, it checks that building a GeolocationServiceBinder records a
 * TypeManager activation of the service's managed type, with the service as its argument.
 */
package talnevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;
import host.AndroidHostRunner;
import java.util.ArrayList;
import java.util.List;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The services' callbacks reach the runtime under the running service's own managed type. */
@RunWith(AndroidHostRunner.class)
public class ServicesTest
{
	@Test
	public void floatingMeterServiceStartsBindsAndStopsThroughTheRuntime ()
	{
		Intent intent = new Intent ("meter");
		int from = Runtime.calls ().size ();
		// startCommand(0, 7) passes flags 0 and start id 7, and these come back as the logged
		// arguments checked below.
		ServiceController<FloatingMeterService> controller = Robolectric.buildService (FloatingMeterService.class, intent).create ().startCommand (0, 7).bind ();
		FloatingMeterService service = controller.get ();
		service.onTaskRemoved (intent);
		// stopService is expected in the log between onTaskRemoved and onDestroy, so it is one of
		// the calls that reach the runtime.
		service.stopService (intent);
		controller.unbind ().destroy ();

		List<String> methods = new ArrayList<> ();
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ())) {
			assertEquals ("TaxiTabletUniversal.Droid.FloatingMeterService", call.managedType);
			methods.add (call.method);
		}
		assertEquals (List.of ("onCreate", "onStartCommand", "onBind", "onTaskRemoved", "stopService", "onDestroy"), methods);
		// Index from + 1 is onStartCommand, logged with the intent, the flags and the start id, in
		// that order.
		assertArrayEquals (new Object[] { intent, 0, 7 }, Runtime.calls ().get (from + 1).arguments);
		// Service.onBind is abstract: the runtime has no binder of the platform's to give
		assertNull (service.onBind (intent));
	}

	@Test
	public void geolocationServiceRunsThePlatformsStartAndItsBinderActivatesWithTheService ()
	{
		GeolocationService service = Robolectric.buildService (GeolocationService.class).create ().get ();
		// START_STICKY is the platform Service's own result, so the value came back from the
		// platform's method.
		assertEquals (Service.START_STICKY, service.onStartCommand (new Intent (), 0, 1));

		new GeolocationServiceBinder (service);
		// Taking the newest activation leaves out activations made by earlier tests. Its signature
		// gives the managed type, then a comma, then the name after it.
		TypeManager.Activation last = TypeManager.activations ().get (TypeManager.activations ().size () - 1);
		assertEquals ("TaxiTabletUniversal.Droid.GeolocationService, TaxiTabletUniversal.Droid.Tablet", last.signature);
		assertArrayEquals (new Object[] { service }, last.arguments);
	}
}
