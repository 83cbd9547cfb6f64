package eu.quamera.baxi.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import evrofen.MvxDroidIngenicoLinkPOS;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import mono.android.Runtime;

/** The payment events that the app's listener, MvxDroidIngenicoLinkPOS, hands to the runtime, read in order. */
public class PosEvents
{
	/**
	 * Only calls from this listener instance with this managed type are counted. Other listeners'
	 * calls are ignored.
	 */
	private static final String POS = "TaxiTabletUniversal.Plugins.Droid.MvxDroidIngenicoLinkPOS";

	public final MvxDroidIngenicoLinkPOS pos = new MvxDroidIngenicoLinkPOS ();
	/**
	 * The index into the filtered calls where the next until starts. It only grows, so each call
	 * is returned once.
	 */
	private int seen;

	/** The listener's calls after the last one looked at, up to the first call of the method. */
	public List<Runtime.Call> until (String method) throws InterruptedException
	{
		// Polls every 20 ms for up to 15 seconds. Idling the main looper lets posted callbacks
		// run.
		for (long end = System.currentTimeMillis () + 15000; System.currentTimeMillis () < end; Thread.sleep (20)) {
			shadowOf (Looper.getMainLooper ()).idle ();
			List<Runtime.Call> calls = new ArrayList<> ();
			for (Runtime.Call call : Runtime.calls ())
				if (call.instance == pos && call.managedType.equals (POS))
					calls.add (call);
			for (int i = seen; i < calls.size (); i++) {
				if (calls.get (i).method.equals (method)) {
					// A view of a list built on this pass, so later recording does not change it.
					List<Runtime.Call> upTo = calls.subList (seen, i + 1);
					seen = i + 1;
					return upTo;
				}
			}
		}
		// fail throws, so the return below is never reached.
		fail ("no " + method + " in " + Runtime.calls ());
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T args (List<Runtime.Call> calls, String method)
	{
		for (Runtime.Call call : calls)
			if (call.method.equals (method))
				return (T) call.arguments [0];
		fail ("no " + method + " in " + calls);
		return null;
	}

	/** A purchase (types 0x30) of the amount, by the operator. */
	public static TransferAmountArgs purchase (int amount, String operator)
	{
		TransferAmountArgs args = new TransferAmountArgs ();
		args.setOperID (operator);
		args.setType1 (0x30);
		args.setType2 (0x30);
		args.setType3 (0x30);
		args.setAmount1 (amount);
		return args;
	}

	public static int freePort () throws Exception
	{
		// The socket is closed on return, so the port is free for the caller to bind.
		try (ServerSocket socket = new ServerSocket (0)) {
			return socket.getLocalPort ();
		}
	}
}
