package eu.quamera.baxi.client;

import android.os.Environment;
import evrofen.MvxDroidIngenicoLinkPOS;
import host.AndroidHostRunner;
import java.net.ServerSocket;
import java.util.EventObject;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import terminal.CardTerminal;

/**
 * The README's library example: BaxiCtrl on the "ip" link (SerialDriver=ip in assets/baxi.ini)
 * against the terminal stand-in, one purchase of -Damount=... (in cents), each event printed.
 *
 *     mvn -B -q test -Dtest=PaymentExample -Damount=12345
 */
@RunWith(AndroidHostRunner.class)
public class PaymentExample
{
	@Test
	public void purchase () throws Exception
	{
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		// The amount in cents, 12345 when -Damount is not given.
		int amount = Integer.parseInt (System.getProperty ("amount", "12345"));
		BaxiCtrl baxi = new BaxiCtrl (RuntimeEnvironment.getApplication ());
		// The probe socket takes a free port and closes at once, leaving that port for the
		// controller's listener.
		try (ServerSocket free = new ServerSocket (0)) {
			baxi.setSocketListenerPort (free.getLocalPort ());
		}
		CountDownLatch opened = new CountDownLatch (1), asked = new CountDownLatch (1), paid = new CountDownLatch (2);
		// Each override prints its event, and the latches are counted down from the same
		// callbacks, which ties the main thread's waits to the events.
		baxi.addBaxiCtrlEventListener (new MvxDroidIngenicoLinkPOS ()
		{
			private void print (String event, Object args)
			{
				// Events with no arguments print only their name; the rest are described by
				// describe.
				System.out.println (event + (args == null ? "" : " " + describe ((EventObject) args)));
			}

			@Override public void OnConnected () { print ("OnConnected", null); }
			@Override public void OnDisconnected () { print ("OnDisconnected", null); }
			@Override public void OnLocalMode (LocalModeEventArgs a) { print ("OnLocalMode", a); opened.countDown (); paid.countDown (); }
			@Override public void OnDisplayText (DisplayTextEventArgs a) { print ("OnDisplayText", a); asked.countDown (); }
			@Override public void OnPrintText (PrintTextEventArgs a) { print ("OnPrintText", a); }
			@Override public void OnStdRspReceived (StdRspReceivedEventArgs a) { print ("OnStdRspReceived", a); }
			@Override public void OnBaxiError (BaxiErrorEventArgs a) { print ("OnBaxiError", a); }
			@Override public void OnTerminalReady (TerminalReadyEventArgs a) { print ("OnTerminalReady", a); }
		});
		CardTerminal terminal = new CardTerminal ("12345678", "SN000042");
		// open's return is printed, not checked; the tests expect 1 on success.
		System.out.println ("open: " + baxi.open ());
		terminal.connect ("127.0.0.1", baxi.getSocketListenerPort ());
		opened.await (15, TimeUnit.SECONDS);

		TransferAmountArgs purchase = new TransferAmountArgs ();
		purchase.setOperID ("0001");
		// The three type bytes of 0x30 make the same purchase that PosEvents.purchase builds.
		purchase.setType1 (0x30);
		purchase.setType2 (0x30);
		purchase.setType3 (0x30);
		purchase.setAmount1 (amount);
		System.out.println ("transferAmount(" + amount + "): " + baxi.transferAmount (purchase));
		// the terminal asks for a card: one is inserted
		asked.await (15, TimeUnit.SECONDS);
		terminal.insertCard ("5413330089010012=25122011143857589");
		// paid already lost one count when opening, so this waits for the OnLocalMode that ends
		// the purchase.
		paid.await (15, TimeUnit.SECONDS);

		System.out.println ("close: " + baxi.close ());
		terminal.close ();
	}

	/**
	 * Picks which fields to print for each event type; print text line ends become | so each event
	 * stays on one console line, and any other type prints nothing extra.
	 */
	private static String describe (EventObject args)
	{
		if (args instanceof DisplayTextEventArgs)
			return ((DisplayTextEventArgs) args).getDisplayText ();
		if (args instanceof PrintTextEventArgs)
			return ((PrintTextEventArgs) args).getPrintText ().replace ('\n', '|');
		if (args instanceof StdRspReceivedEventArgs)
			return ((StdRspReceivedEventArgs) args).getResponse ();
		if (args instanceof BaxiErrorEventArgs)
			return ((BaxiErrorEventArgs) args).getErrorCode () + " " + ((BaxiErrorEventArgs) args).getErrorString ();
		if (args instanceof LocalModeEventArgs)
			return "result " + ((LocalModeEventArgs) args).getResult () + ", amount " + ((LocalModeEventArgs) args).getTotalAmount ()
				+ ", card " + ((LocalModeEventArgs) args).getTruncatedPan ();
		return "";
	}
}
