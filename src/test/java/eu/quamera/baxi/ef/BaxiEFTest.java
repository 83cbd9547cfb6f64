package eu.quamera.baxi.ef;

import static eu.quamera.baxi.client.PosEvents.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.SendJsonArgs;
import eu.quamera.baxi.client.SendTldArgs;
import eu.quamera.baxi.client.TransferCardDataArgs;
import host.AndroidHostRunner;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import terminal.CardTerminal;

/**
 * BaxiEF with CardInfoAll=1 on the "ip" link against the terminal stand-in, as an EF
 * listener that the app registers sees it.
 */
@RunWith(AndroidHostRunner.class)
public class BaxiEFTest
{
	/**
	 * Track 2 data: the PAN before '=', the rest after it. The tests expect getPAN to return only
	 * the part before '='.
	 */
	private static final String CARD = "5413330089010012=25122011143857589";
	private static final String APP_CARD = "3566002020360505=25121010000012345";

	private final BaxiEF baxi = new BaxiEF (RuntimeEnvironment.getApplication ());
	private final CardTerminal terminal = new CardTerminal ("12345678", "SN000042");
	/** The EF listener's events, each its method's name and argument. */
	private final List<Object[]> events = Collections.synchronizedList (new ArrayList<> ());
	/**
	 * Index of the first event not yet looked at. until only searches from here, so each event is
	 * consumed once and events must be awaited in the order they arrive.
	 */
	private int seen;

	@Before
	public void setUp () throws Exception
	{
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port. The socket closes at the end of the try, so the
		// port is free again when the client listens on it.
		try (ServerSocket free = new ServerSocket (0)) {
			baxi.setSocketListenerPort (free.getLocalPort ());
		}
		baxi.setCardInfoAll (1);
		// A dynamic proxy records every listener method without implementing each one by name.
		baxi.addBaxiEFListener ((BaxiEFEventListener) Proxy.newProxyInstance (getClass ().getClassLoader (),
			new Class<?>[] { BaxiEFEventListener.class }, (proxy, method, args) -> {
				// Object's own methods are answered here so that equals, hashCode and toString
				// never show up in events: equals is identity, hashCode is constant.
				if (method.getDeclaringClass () == Object.class)
					return method.getName ().equals ("equals") ? proxy == args [0] : method.getName ().equals ("hashCode") ? 0 : "listener";
				// Only the first argument is kept. A method without arguments records null.
				events.add (new Object[] { method.getName (), args == null ? null : args [0] });
				return null;
			}));
	}

	@After
	public void tearDown () throws Exception
	{
		baxi.close ();
		terminal.close ();
	}

	/** The argument of the first event of the method after the last one looked at. */
	@SuppressWarnings("unchecked")
	private <T> T until (String method) throws InterruptedException
	{
		// Polls every 20 ms for up to 15 s. The lock is the synchronized list's own monitor, so
		// the scan cannot interleave with the listener thread's adds.
		for (long end = System.currentTimeMillis () + 15000; System.currentTimeMillis () < end; Thread.sleep (20)) {
			synchronized (events) {
				for (int i = seen; i < events.size (); i++) {
					if (events.get (i) [0].equals (method)) {
						// Events of other methods before the match are skipped for good.
						seen = i + 1;
						return (T) events.get (i) [1];
					}
				}
			}
		}
		// fail throws, so the return is only there for the compiler.
		fail ("no " + method + " after event " + seen);
		return null;
	}

	private void open () throws Exception
	{
		assertEquals (1, baxi.open ());
		terminal.connect ("127.0.0.1", baxi.getSocketListenerPort ());
		// OnConnected comes before OnLocalMode, so they must be awaited in this order.
		until ("OnConnected");
		until ("OnLocalMode");
	}

	@Test
	public void theAppsCardOrAnInsertedCardBringsItsCardAndCustomerInfo () throws Exception
	{
		open ();
		// the app's own card: the terminal's reader is empty, its text 1011 asks for a card and the client sends the card data
		assertEquals (1, baxi.transferCardData (new TransferCardDataArgs ('2', APP_CARD)));
		CardInfoAllArgs info = until ("OnCardInfoAll");
		// The terminal must receive the card data behind "R02", byte for byte.
		assertTrue (terminal.received ().stream ().anyMatch (frame -> new String (frame).equals ("R02" + APP_CARD)));
		assertEquals ("3566002020360505", info.getPAN ());
		until ("OnLocalMode");
		// a card whose info comes without an issuer: issuer 0
		assertEquals (1, baxi.transferCardData (new TransferCardDataArgs ('2', "M" + APP_CARD)));
		info = until ("OnCardInfoAll");
		assertEquals ("M3566002020360505", info.getPAN ());
		assertEquals (0, info.getIssuerId ());
		until ("OnLocalMode");

		terminal.insertCard (CARD);
		CardEventArgs card = until ("OnCard");
		assertEquals (CardStatus.INSERTED, card.getCardStatus ());
		assertEquals (5, card.getIssuerID ());
		info = until ("OnCardInfoAll");
		assertEquals ("5413330089010012", info.getPAN ());
		assertEquals (CARD, info.getTrack2 ());
		assertEquals (5, info.getIssuerId ());
		assertEquals ("201", info.getICCGroupId ());
		// the customer info that TLDCommand asked for
		assertEquals ("2000", info.getVAS ());
		assertEquals ("2000", info.getPspVasId ());
		assertEquals ("050012", info.getCustomerId ());
		until ("OnLocalMode");

		// an issuer outside the CGI issuer set gets its card info alone
		baxi.addIntoCGIIssuerIDSet (4);
		terminal.insertCard (CARD);
		info = until ("OnCardInfoAll");
		assertEquals (5, info.getIssuerId ());
		assertEquals (null, info.getVAS ());
	}

	@Test
	public void aCardDuringAPurchaseWithoutTracingBringsItsIssuer () throws Exception
	{
		baxi.setTraceLevel (0);
		open ();
		assertEquals (1, baxi.transferAmount (purchase (4200, "0001")));
		until ("OnDisplayText");
		terminal.insertCard (CARD);
		assertEquals (5, ((CardEventArgs) until ("OnCard")).getIssuerID ());
		CardInfoAllArgs info = until ("OnCardInfoAll");
		assertEquals (5, info.getIssuerId ());
		// With tracing off, the card info carries no PAN, but the issuer still comes.
		assertEquals ("", info.getPAN ());
		assertEquals (4200, ((LocalModeEventArgs) until ("OnLocalMode")).getTotalAmount ());

		// A null card withdraws the one in the reader.
		terminal.insertCard (null);
		assertEquals (CardStatus.WITHDRAWN, ((CardEventArgs) until ("OnCard")).getCardStatus ());
	}

	@Test
	public void callsWhileCardInfoIsCollectedAreRejectedAsBusy () throws Exception
	{
		// opened, but no terminal has come; without card info all the card data goes to the controller, which refuses it
		baxi.setCardInfoAll (0);
		assertEquals (1, baxi.open ());
		TransferCardDataArgs card = new TransferCardDataArgs ('2', "4571999900000003=2601");
		assertEquals (0, baxi.transferCardData (card));
		assertEquals (7101, baxi.getMethodRejectCode ());
		// with it, the card info request stays pending
		baxi.setCardInfoAll (1);
		// Both calls return 0. The first leaves the request pending and the second is refused as
		// busy with 7998.
		assertEquals (0, baxi.transferCardData (card));
		assertEquals (0, baxi.transferCardData (card));
		assertEquals (7998, baxi.getMethodRejectCode ());
		assertEquals ("EF FUNCTIONALITY IS BUSY", baxi.getMethodRejectInfo ());
		assertEquals (0, baxi.sendTLD (new SendTldArgs ("REQ", "1002".getBytes ())));
		assertEquals (0, baxi.sendJson (new SendJsonArgs ("{}")));
		// Administration is refused as busy too, like TLD and JSON.
		assertEquals (0, baxi.administration (new AdministrationArgs (0x3136, "0001")));
		assertEquals (7998, baxi.getMethodRejectCode ());
		// one purchase waits for the card info, a second one is turned away
		assertEquals (1, baxi.transferAmount (purchase (100, "0001")));
		assertEquals (0, baxi.transferAmount (purchase (200, "0001")));
		assertEquals (7998, baxi.getMethodRejectCode ());
		// close drops what waits: after a new open the lookup takes a purchase again
		baxi.close ();
		assertEquals (1, baxi.open ());
		assertEquals (0, baxi.transferCardData (card));
		assertEquals (1, baxi.transferAmount (purchase (300, "0001")));
	}
}
