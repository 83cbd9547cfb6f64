package eu.quamera.baxi.client;

import static eu.quamera.baxi.client.PosEvents.args;
import static eu.quamera.baxi.client.PosEvents.freePort;
import static eu.quamera.baxi.client.PosEvents.purchase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import host.AndroidHostRunner;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import mono.android.Runtime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import terminal.CardTerminal;

/**
 * BaxiCtrl, with its host relay, on the "ip" link against the terminal stand-in,
 * its events as the app's listener MvxDroidIngenicoLinkPOS hands them to the runtime.
 */
@RunWith(AndroidHostRunner.class)
public class BaxiCtrlTest
{
	/**
	 * Track data for an inserted card; results are expected to show it only as twelve stars
	 * followed by 0012.
	 */
	private static final String CARD = "5413330089010012=25122011143857589";

	private final Application app = RuntimeEnvironment.getApplication ();
	private BaxiCtrl baxi;
	/**
	 * Not final, because some tests swap in a terminal with other identity data; tearDown closes
	 * whichever terminal is current.
	 */
	private CardTerminal terminal = new CardTerminal ("12345678", "SN000042");
	private PosEvents listener;

	@Before
	public void setUp () throws Exception
	{
		// Mounts Robolectric's external storage, where the ini and log files that the tests read
		// back are kept under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		baxi = new BaxiCtrl (app);
		// A free port for each test keeps tests from clashing; freePort closes its probe socket
		// first, so the port is free only as long as nothing else takes it.
		baxi.setSocketListenerPort (freePort ());
		listener = new PosEvents ();
		// PosEvents keeps only the runtime calls made on this listener instance.
		baxi.addBaxiCtrlEventListener (listener.pos);
	}

	@After
	public void tearDown () throws Exception
	{
		baxi.close ();
		terminal.close ();
	}

	/**
	 * Gathers display and print texts in event order and skips every other event; each cast
	 * assumes the event's first argument is that event's args type.
	 */
	private static List<String> texts (List<Runtime.Call> calls)
	{
		List<String> texts = new ArrayList<> ();
		for (Runtime.Call call : calls) {
			if (call.method.equals ("OnDisplayText"))
				texts.add (((DisplayTextEventArgs) call.arguments [0]).getDisplayText ());
			if (call.method.equals ("OnPrintText"))
				texts.add (((PrintTextEventArgs) call.arguments [0]).getPrintText ());
		}
		return texts;
	}

	/**
	 * The common start: open must return 1, the terminal then connects to the listener port, and
	 * waiting for OnLocalMode consumes the connection events so later waits begin after them.
	 */
	private void open () throws Exception
	{
		assertEquals (1, baxi.open ());
		terminal.connect ("127.0.0.1", baxi.getSocketListenerPort ());
		listener.until ("OnLocalMode");
	}

	@Test
	public void openConnectsTheTerminalAndCloseDisconnectsIt () throws Exception
	{
		// the driver in upper case under a Turkish locale; the terminal's optional data with its encoding alone
		Locale locale = Locale.getDefault ();
		// Under the Turkish locale, lowercasing "IP" with the default locale yields a dotless ı,
		// so open succeeding shows the driver name is still recognised as "ip".
		Locale.setDefault (new Locale ("tr", "TR"));
		baxi.setSerialDriver ("IP");
		terminal.optionalData = "{\"od\":{\"termattr\":{\"encoding\":\"utf-8\"}}}";
		try {
			assertEquals (1, baxi.open ());
		} finally {
			// Restored in finally so a failing open cannot leave other tests running under the
			// Turkish locale.
			Locale.setDefault (locale);
		}
		terminal.connect ("127.0.0.1", baxi.getSocketListenerPort ());
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		// OnConnected has to be the first event once the terminal connects.
		assertTrue (events.get (0).method.equals ("OnConnected"));
		// The static flag is expected on after the terminal sends the utf-8 encoding attribute,
		// and it is switched off right away so later tests start without it.
		assertTrue (BaxiCtrlMsgListener.IsUTF8EncodingEnabled);
		BaxiCtrlMsgListener.IsUTF8EncodingEnabled = false;
		assertEquals ("12345678", baxi.getTerminalID ());
		assertEquals ("SN000042", baxi.getTerminalSerialNumber ());
		assertEquals (1, ((LocalModeEventArgs) args (events, "OnLocalMode")).getResult ());
		// the trace log of the day, as FileAccess writes it
		File log = new File (app.getExternalFilesDir (null), "logFiles/" + baxi.fileAccessBaxiCtrl.getBaxiLogFileName ());
		// The log file name comes from the controller's FileAccess object; the day's file must
		// contain the Open() trace line.
		assertTrue (new String (Files.readAllBytes (log.toPath ())).contains ("Baxi: Open()"));

		assertEquals (1, baxi.close ());
		// close returns 1, and the disconnect has to reach the listener.
		listener.until ("OnDisconnected");
	}

	@Test
	public void purchasesReportTheirAmountsInTextsAndLocalMode () throws Exception
	{
		// With terminal ready on, the controller reports OnTerminalReady, which the test waits for
		// once after opening and again at the end of each transaction.
		baxi.setTerminalReady (1);
		open ();
		listener.until ("OnTerminalReady");
		terminal.insertCard (CARD);
		// The inserted card is announced with a TLD message before any purchase is sent.
		listener.until ("OnTLDReceived");
		// a purchase, and a transaction of type 0x31
		for (int[] transaction : new int[][] { { 12345, 0x30 }, { 990, 0x31 } }) {
			int amount = transaction [0];
			TransferAmountArgs purchase = purchase (amount, "0007");
			purchase.setType1 (transaction [1]);
			assertEquals (1, baxi.transferAmount (purchase));
			List<Runtime.Call> events = listener.until ("OnTerminalReady");
			assertEquals ("00", ((StdRspReceivedEventArgs) args (events, "OnStdRspReceived")).getResponse ());
			// Formats cents as units and two digits: 12345 gives 123 and 45, so "123.45"; 990
			// gives 9 and 90, so "9.90".
			String sum = amount / 100 + "." + String.format ("%02d", amount % 100), type = transaction [1] == 0x30 ? "PURCHASE" : "TYPE 31";
			assertTrue (texts (events).contains ("AMOUNT " + sum));
			// One print text must carry the type, terminal, operator, masked card and amount as
			// consecutive lines; the list of texts is the failure message.
			assertTrue (texts (events).toString (), texts (events).stream ().anyMatch (t -> t.contains (type + "\nTERMINAL 12345678\nOPERATOR 0007\nCARD ************0012\nAMOUNT " + sum)));
			LocalModeEventArgs result = args (events, "OnLocalMode");
			assertEquals (type, result.getTransactionType ());
			assertEquals (amount, result.getTotalAmount ());
			// These completed transactions report a result of 0, unlike the 1 that open reports
			// and the 2 of a cancelled purchase.
			assertEquals (0, result.getResult ());
			assertEquals ("************0012", result.getTruncatedPan ());
			assertEquals ("12345678", result.getTerminalID ());
		}
	}

	@Test
	public void administrationCancelsAWaitingPurchaseAndGivesReportsAndTheLastFinancialResult () throws Exception
	{
		open ();
		// the cancel, AdministrationArgs' default, ends a purchase waiting for a card: not approved, and not by a card inserted later
		baxi.transferAmount (purchase (1500, "0001"));
		listener.until ("OnDisplayText");
		assertEquals (1, baxi.administration (new AdministrationArgs ()));
		LocalModeEventArgs cancelled = args (listener.until ("OnLocalMode"), "OnLocalMode");
		// The cancelled purchase reports result 2 and still carries its amount of 1500.
		assertEquals (2, cancelled.getResult ());
		assertEquals (1500, cancelled.getTotalAmount ());
		// The card inserted after the cancel is used by the next purchase of 2500, so the
		// following report must count only that one.
		terminal.insertCard (CARD);
		listener.until ("OnTLDReceived");
		baxi.transferAmount (purchase (2500, "0001"));
		assertEquals (2500, ((LocalModeEventArgs) args (listener.until ("OnLocalMode"), "OnLocalMode")).getTotalAmount ());

		assertEquals (1, baxi.administration (new AdministrationArgs (0x3136, "0001")));
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		List<byte[]> reports = new ArrayList<> ();
		for (Runtime.Call call : events)
			if (call.method.equals ("OnTLDReceived"))
				reports.add (((TLDReceivedEventArgs) call.arguments [0]).TldData);
		// The first report holds the operator and code, and the second one count and total:
		// "1;2500", with the cancelled 1500 left out.
		assertEquals ("OPERATOR 0001;ADMIN 3136", new String (baxi.getTLDTag (TLDParser.TLD_TAG_REPORTS_DATA_HEADER, reports.get (0))));
		assertEquals ("1;2500", new String (baxi.getTLDTag (TLDParser.TLD_TAG_X_REPORT_AMOUNTS, reports.get (1))));
		assertTrue (texts (events).contains ("REPORT 3136\nOPERATOR 0001\nPURCHASES 1\nTOTAL 25.00"));

		// The last financial result is the 2500 purchase, not the cancelled one.
		assertEquals (1, baxi.administration (new AdministrationArgs (CardTerminal.ADM_LAST_FINANCIAL_RESULT, "0001")));
		LastFinancialResultEventArgs last = args (listener.until ("OnLastFinancialResult"), "OnLastFinancialResult");
		assertEquals (2500, last.getTotalAmount ());
		assertEquals ("************0012", last.getTruncatedPan ());
	}

	@Test
	public void tldAndJsonRequestsAreAnswered () throws Exception
	{
		open ();
		// The REQ for field 1002 is answered with a RESP TLD, from which getTLDTag reads the
		// terminal id.
		assertEquals (1, baxi.sendTLD (new SendTldArgs ("REQ", "1002".getBytes ())));
		TLDReceivedEventArgs tld = args (listener.until ("OnTLDReceived"), "OnTLDReceived");
		assertEquals ("RESP", tld.TldType);
		assertEquals ("12345678", new String (baxi.getTLDTag (TLDParser.TLD_TAG_TERMINAL_ID, tld.TldData)));
		// A TLD exchange also ends with OnLocalMode, which is consumed before the next request.
		listener.until ("OnLocalMode");

		StringBuilder rows = new StringBuilder ();
		// Sixty rows of about seventy characters each push the message past 2975 characters, so
		// the controller has to send it in several chunks.
		for (int i = 0; i < 60; i++)
			rows.append (i == 0 ? "" : ",").append ("{\"type\":\"text\",\"data\":\"receipt line ").append (i).append (" of sixty, long enough to fill a chunk\"}");
		String print = "{\"printmsg\":{\"ver\":\"1.0\",\"rows\":[" + rows + "]}}";
		assertTrue (print.length () > 2975);
		assertEquals (1, baxi.sendJson (new SendJsonArgs (print)));
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		int chunks = 0, printed = 0;
		for (Runtime.Call call : events) {
			if (call.method.equals ("OnJsonReceived")) {
				String json = ((JsonReceivedEventArgs) call.arguments [0]).getJsonData ();
				// Each OnJsonReceived reply states how many rows the terminal printed; the sum
				// must be exactly 60, so no row is lost or sent twice across chunks.
				printed += Integer.parseInt (json.replaceAll (".*printed (\\d+) rows.*", "$1"));
				chunks++;
			}
		}
		assertTrue (chunks > 1);
		assertEquals (60, printed);

		// a row of quotes, each written \" in JSON: every chunk stays within 2975 characters
		int sent = terminal.received ().size ();
		// Each escaped quote is two characters, so the row data alone is 6000 characters and needs
		// at least three frames.
		assertEquals (1, baxi.sendJson (new SendJsonArgs ("{\"printmsg\":{\"ver\":\"1.0\",\"rows\":[{\"type\":\"text\",\"data\":\"" + "\\\"".repeat (3000) + "\"}]}}")));
		listener.until ("OnLocalMode");
		List<byte[]> frames = terminal.received ();
		assertTrue (frames.size () > sent + 2);
		for (byte[] frame : frames.subList (sent, frames.size ()))
			assertTrue (frame.length - 11 <= 2975);

		// a print answer without its status is not accepted, and later messages still arrive
		terminal.sendJson ("{\"printmsg\":{\"ver\":\"1.0\"}}");
		// The reply without its status still reaches the listener as OnJsonReceived, and the
		// barcode event afterwards shows the link is still reading.
		listener.until ("OnJsonReceived");
		terminal.scanBarcode ("7038010001234");
		listener.until ("OnBarcodeReader");
	}

	@Test
	public void cardDataBibAndBarcodeReachTheTerminal () throws Exception
	{
		open ();
		baxi.transferAmount (purchase (4200, "0002"));
		// The card prompt shows the amount of 4200 cents as 42.00.
		assertTrue (texts (listener.until ("OnDisplayText")).contains ("INSERT CARD 42.00"));
		// Card data handed over while the purchase waits completes it; the result shows only the
		// data's last four characters before the separator.
		assertEquals (1, baxi.transferCardData (new TransferCardDataArgs ('2', "4571999900000003=2601")));
		assertEquals ("************0003", ((LocalModeEventArgs) args (listener.until ("OnLocalMode"), "OnLocalMode")).getTruncatedPan ());

		assertEquals (1, baxi.biBAdministration (new BiBAdministrationArgs (0x3132, "000003")));
		assertTrue (texts (listener.until ("OnLocalMode")).contains ("BIB ADMIN 3132 OPERATOR 000003"));
		// A fixed-width string of 50 characters: 1, the operator 000003, three 11-digit numbers,
		// H1H2 and six spaces.
		String invoice = "1" + "000003" + "00000000001" + "00000000002" + "00000000003" + "H1H2" + "      ";
		assertEquals (1, baxi.biBTransaction (new BiBTransactionArgs (7500, invoice)));
		assertTrue (texts (listener.until ("OnLocalMode")).contains ("BIB 1 OPERATOR 000003 AMOUNT 75.00"));
		// data that ends before the proc code: the frame leaves it out, as with a blank one
		assertEquals (1, baxi.biBTransaction (new BiBTransactionArgs (7500, invoice.trim ())));
		listener.until ("OnLocalMode");
		// Frames whose first byte is 0xAA are taken as the BiB frames; the last two, from the full
		// and the trimmed invoice, must have the same length.
		List<byte[]> bibs = terminal.received ().stream ().filter (frame -> (frame [0] & 0xFF) == 0xAA).collect (java.util.stream.Collectors.toList ());
		assertEquals (bibs.get (bibs.size () - 2).length, bibs.get (bibs.size () - 1).length);

		terminal.scanBarcode ("7038010001234");
		assertEquals ("7038010001234", ((BarcodeReaderEventArgs) args (listener.until ("OnBarcodeReader"), "OnBarcodeReader")).getBarcodeReaderText ());
	}

	@Test
	public void nationalLettersCrossTheTerminalLinkUnchanged () throws Exception
	{
		// the wire is ISO-8859-1 both ways: a national letter is one byte in what goes to the terminal and comes back from it
		terminal = new CardTerminal ("12345678", "SN0000Å2");
		open ();
		assertEquals ("SN0000Å2", baxi.getTerminalSerialNumber ());
		baxi.transferAmount (purchase (4200, "0002"));
		listener.until ("OnDisplayText");
		// display texts with text ids: the text after the ids is whole, semicolons and all, or empty
		terminal.showText ("BELØP; 42,00");
		terminal.showText ("");
		List<String> shown = texts (listener.until ("OnDisplayText"));
		// Each showText produces its own OnDisplayText, so there are two waits.
		shown.addAll (texts (listener.until ("OnDisplayText")));
		assertEquals (List.of ("BELØP; 42,00", ""), shown);
		assertEquals (1, baxi.transferCardData (new TransferCardDataArgs ('2', "457199990000000Å=2601")));
		assertEquals ("************000Å", ((LocalModeEventArgs) args (listener.until ("OnLocalMode"), "OnLocalMode")).getTruncatedPan ());
		assertEquals (1, baxi.administration (new AdministrationArgs (CardTerminal.ADM_LAST_FINANCIAL_RESULT, "0002")));
		assertEquals ("************000Å", ((LastFinancialResultEventArgs) args (listener.until ("OnLastFinancialResult"), "OnLastFinancialResult")).getTruncatedPan ());
		listener.until ("OnLocalMode");

		String invoice = "1" + "00000Ø" + "00000000001" + "00000000002" + "00000000003" + "H1H2" + "      ";
		assertEquals (1, baxi.biBTransaction (new BiBTransactionArgs (7500, invoice)));
		assertTrue (texts (listener.until ("OnLocalMode")).contains ("BIB 1 OPERATOR 00000Ø AMOUNT 75.00"));

		// The field's parts are divided by 0x1F and ended by 0x1E, encoded in ISO-8859-1 so each
		// national letter is one byte; the answer must return them as the terminal version.
		byte[] field = "1004\u001F0003\u001FÆØÅ\u001E".getBytes (StandardCharsets.ISO_8859_1);
		assertEquals (1, baxi.sendTLD (new SendTldArgs ("REQ", field)));
		TLDReceivedEventArgs tld = args (listener.until ("OnTLDReceived"), "OnTLDReceived");
		assertEquals ("ÆØÅ", new String (baxi.getTLDTag (TLDParser.TLD_TAG_TERMINAL_VERSION, tld.TldData), StandardCharsets.ISO_8859_1));
		listener.until ("OnLocalMode");
		// a field cut short after its tag is no tag, not an exception
		assertNull (baxi.getTLDTag (TLDParser.TLD_TAG_TERMINAL_ID, "1002\u001F00".getBytes ()));
	}

	@Test
	public void settingsComeFromTheIniAndAreWrittenBack () throws Exception
	{
		// Before any setter runs, these values are read from the ini file.
		assertEquals ("ip", baxi.getSerialDriver ());
		assertEquals ("127.0.0.1", baxi.getHostIpAddress ());
		assertEquals ("TXT;TaxiTablet;01.00.00;1;", baxi.getVendorInfoExtended ());
		assertEquals (24, baxi.getPrinterWidth ());

		baxi.setPrinterWidth (32);
		baxi.setHostPort (9777);
		// Writes baxi.ini into the external files directory, including its DEVICEATTRIBUTES
		// section.
		baxi.writePropertiesToFile ();
		String ini = new String (Files.readAllBytes (new File (app.getExternalFilesDir (null), "baxi.ini").toPath ()));
		assertTrue (ini.contains ("PrinterWidth=32") && ini.contains ("HostPort=9777") && ini.contains ("[DEVICEATTRIBUTES]"));
		// A new controller reads the written file, which shows the values persist.
		BaxiCtrl again = new BaxiCtrl (app);
		assertEquals (32, again.getPrinterWidth ());
		assertEquals (9777, again.getHostPort ());

		// a commented first line of the key, and its live line last in the file with no line end
		File file = new File (app.getExternalFilesDir (null), "baxi.ini");
		// Rewrites the file so the key's first line is commented out and its live line comes last
		// with no line end.
		Files.write (file.toPath (), (ini.replace ("PrinterWidth=32", "#PrinterWidth=32") + "PrinterWidth=32").getBytes ());
		again.setPrinterWidth (24);
		again.writePropertiesToFile ();
		// Ending with "\nPrinterWidth=24" means the live last line was updated in place, still
		// with no line end after it.
		assertTrue (new String (Files.readAllBytes (file.toPath ())).endsWith ("\nPrinterWidth=24"));
	}

	@Test
	public void theHostRelayCarriesTheTerminalsHostFrames () throws Exception
	{
		try (ServerSocket host = new ServerSocket (0, 1, InetAddress.getByName (baxi.getHostIpAddress ()))) {
			// Set before open, so the relay uses this port when the terminal talks to the host.
			baxi.setHostPort (host.getLocalPort ());
			open ();
			Thread hostSide = new Thread (() -> {
				try (Socket ecr = host.accept ()) {
					DataInputStream in = new DataInputStream (ecr.getInputStream ());
					// Reads a two-byte big-endian length and then that many bytes, the framing the
					// relay uses toward the host.
					byte[] request = new byte [in.readUnsignedShort ()];
					in.readFully (request);
					byte[] reply = ("APPROVED " + new String (request, StandardCharsets.ISO_8859_1)).getBytes (StandardCharsets.ISO_8859_1);
					DataOutputStream out = new DataOutputStream (ecr.getOutputStream ());
					// the length's first byte comes alone, as a host may send it
					out.write (reply.length >> 8);
					out.flush ();
					Thread.sleep (300);
					out.write (reply.length & 0xFF);
					out.write (reply);
					out.flush ();
					// Blocks until the relay sends more or closes, keeping the socket open until
					// the reply has been read.
					in.read ();
				} catch (Exception e) {
					// the test fails on the reply
				}
			});
			hostSide.start ();
			// The request goes through the controller's relay, and the reply comes back to the
			// terminal unchanged.
			assertArrayEquals ("APPROVED AUTH 4200".getBytes (), terminal.sendToHost ("AUTH 4200".getBytes ()));
		}
	}

	/** The host link sees a host that has closed, and fails to connect to a host with no address. */
	@Test
	public void theHostLinkSeesAClosedHostAndAnUnknownOne () throws Exception
	{
		// Initializes the NetsError log under the app's files directory, since SocketIO is used
		// here without a controller.
		NetsError.getInstance ().initializePart1 (app.getExternalFilesDir (null).getAbsolutePath ());
		SocketIO link;
		try (ServerSocket host = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ())) {
			link = new SocketIO (host.getLocalPort (), "127.0.0.1");
			assertTrue (link.connect ());
			// The host accepts and closes the connection at once, and leaving the block closes the
			// server socket as well.
			host.accept ().close ();
		}
		byte[] buffer = new byte [16];
		// On the closed connection pollReceive returns 0 within its 1000 ms, after which the link
		// reports itself disconnected.
		assertEquals (0, link.pollReceive (buffer, buffer.length, 1000));
		assertFalse (link.isConnected ());
		// A name in the reserved .invalid domain does not resolve, so connect returns false.
		assertFalse (new SocketIO (9, "no-such-host.invalid").connect ());
	}

	@Test
	public void badSettingsAndCallsBeforeOpenAreRejected () throws Exception
	{
		// Before open, transferAmount and sendJson both return 0 with reject code 7103.
		assertEquals (0, baxi.transferAmount (purchase (100, "0001")));
		assertEquals (7103, baxi.getMethodRejectCode ());
		assertEquals (0, baxi.sendJson (new SendJsonArgs ("{}")));
		assertEquals (7103, baxi.getMethodRejectCode ());

		// With a link control timeout of 5, open fails with 7437; setting it back to 0 lets the
		// next open reach the vendor check.
		baxi.setLinkControlTimeout (5);
		assertEquals (0, baxi.open ());
		assertEquals (7437, baxi.getMethodRejectCode ());
		baxi.close ();
		baxi.setLinkControlTimeout (0);
		// Vendor info that lacks the semicolon form read from the ini, such as
		// "TXT;TaxiTablet;01.00.00;1;", makes open fail with 7404.
		baxi.setVendorInfoExtended ("no vendor");
		assertEquals (0, baxi.open ());
		assertEquals (7404, baxi.getMethodRejectCode ());
	}

	@Test
	public void deviceAttributesCarryTheSettings () throws Exception
	{
		baxi.setIndicateEotTransaction (1);
		baxi.setTerminalReady (1);
		open ();
		// The first frame the terminal receives after connecting is the device attributes frame,
		// which starts with 0x61.
		byte[] attributes = terminal.received ().get (0);
		assertEquals (0x61, attributes [0]);
		// second ability byte: indicate EOT transaction 0x01, ECR ready used with bank mode 0x08
		assertEquals (0x09, attributes [attributes.length - 2] & 0x09);
	}

	@Test
	public void badArgumentsAreRejectedWithTheirCodes () throws Exception
	{
		open ();
		// Administration code 0x3000 is refused with 7507, and the two-character operator "01"
		// with 7506.
		assertEquals (0, baxi.administration (new AdministrationArgs (0x3000, "0001")));
		assertEquals (7507, baxi.getMethodRejectCode ());
		assertEquals (0, baxi.administration (new AdministrationArgs (0x3136, "01")));
		assertEquals (7506, baxi.getMethodRejectCode ());
		// A non-numeric operator gives 7506, as the short one did.
		assertEquals (0, baxi.transferAmount (purchase (100, "abcd")));
		assertEquals (7506, baxi.getMethodRejectCode ());
		// An unknown TLD type gives 7508, and a field tag with a letter in it gives 7509.
		assertEquals (0, baxi.sendTLD (new SendTldArgs ("XYZ", "1002".getBytes ())));
		assertEquals (7508, baxi.getMethodRejectCode ());
		assertEquals (0, baxi.sendTLD (new SendTldArgs ("REQ", "10x2".getBytes ())));
		assertEquals (7509, baxi.getMethodRejectCode ());
		// A JSON array instead of an object gives 7515, empty card data 7502, and default BiB
		// arguments 7506.
		assertEquals (0, baxi.sendJson (new SendJsonArgs ("[1, 2]")));
		assertEquals (7515, baxi.getMethodRejectCode ());
		assertEquals (0, baxi.transferCardData (new TransferCardDataArgs ('2', "")));
		assertEquals (7502, baxi.getMethodRejectCode ());
		assertEquals (0, baxi.biBTransaction (new BiBTransactionArgs ()));
		assertEquals (7506, baxi.getMethodRejectCode ());
		// card data outside a purchase: the controller takes it only in bank mode
		assertEquals (0, baxi.transferCardData (new TransferCardDataArgs ('2', "4571999900000003=2601")));
		assertEquals (7101, baxi.getMethodRejectCode ());
	}

	@Test
	public void linkFailuresReachTheListener () throws Exception
	{
		// Holding the listener port makes open return 0, and the failure reaches the listener as
		// OnBaxiError with 7011.
		try (ServerSocket taken = new ServerSocket (baxi.getSocketListenerPort ())) {
			assertEquals (0, baxi.open ());
			assertEquals (7011, ((BaxiErrorEventArgs) args (listener.until ("OnBaxiError"), "OnBaxiError")).getErrorCode ());
		}
		baxi.close ();
		// A fresh controller on a new port; the same PosEvents is reused, so its count of events
		// already seen carries over.
		baxi = new BaxiCtrl (app);
		baxi.setSocketListenerPort (freePort ());
		baxi.addBaxiCtrlEventListener (listener.pos);
		open ();
		// Closing the terminal side makes the controller report OnDisconnected before the purchase
		// is sent.
		terminal.close ();
		listener.until ("OnDisconnected");
		// taken, but the link layer finds no terminal: a connection error and an unknown result
		assertEquals (1, baxi.transferAmount (purchase (100, "0001")));
		List<Runtime.Call> events = listener.until ("OnLocalMode");
		assertEquals (2116, ((BaxiErrorEventArgs) args (events, "OnBaxiError")).getErrorCode ());
		assertEquals (99, ((LocalModeEventArgs) args (events, "OnLocalMode")).getResult ());
	}

	@Test
	public void aSwappedTerminalLocksTheClientUnderTidSupervision () throws Exception
	{
		// The first session, under TID supervision, lets the controller meet terminal 12345678
		// before both sides are closed.
		baxi.setTidSupervision (1);
		open ();
		baxi.close ();
		terminal.close ();

		baxi = new BaxiCtrl (app);
		baxi.setSocketListenerPort (freePort ());
		// Supervision is on again for the second controller, which then meets terminal 87654321.
		baxi.setTidSupervision (1);
		baxi.addBaxiCtrlEventListener (listener.pos);
		terminal = new CardTerminal ("87654321", "SN000099");
		open ();
		// The purchase is refused with 0, and error 6006 follows; the first text before it starts
		// with the swap warning.
		assertEquals (0, baxi.transferAmount (purchase (100, "0001")));
		List<Runtime.Call> events = listener.until ("OnBaxiError");
		assertEquals (6006, ((BaxiErrorEventArgs) args (events, "OnBaxiError")).getErrorCode ());
		assertTrue (texts (events).get (0).startsWith ("TERMINAL SWAPPED WARNING"));
	}
}
