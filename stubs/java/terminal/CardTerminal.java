package terminal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the card terminal, a device that is not here. It speaks DFS13 to the payment
 * client (eu.quamera.baxi) over a stream pair and a Framing; on the "ip" link it connects to the
 * client's listener with Framing.TCP. Every answer is built from what the client sent: the device
 * attributes choose text ids and terminal-ready, a purchase's amount, operator, type and card come
 * back in its texts, receipt and local mode, administration gets a report of the purchases made (or,
 * for ADM_LAST_FINANCIAL_RESULT, the last result; the cancel ends a purchase waiting for a card, not
 * approved), TLD requests get their own tags answered (the card info group with the card in the
 * reader, whose status goes out as it is inserted) and JSON requests their own keys. The reader
 * holds only the cards inserted: with none, a purchase and the card info group ask for one with
 * display text 1011 and go on with the card inserted or the card data the client sends. Frames it
 * sends wait for the client's [00], as the protocol has it.
 */
public class CardTerminal
{
	/** The administration code that this stand-in answers with the last financial result. */
	public static final int ADM_LAST_FINANCIAL_RESULT = 0x3138;
	private static final int ADM_CANCEL = 0x3132, CARD_REQUEST = 1011;

	private static final byte US = 0x1F, RS = 0x1E;
	private static final byte[] ACK = bytes ("[00]");

	private final String terminalId;
	private final String serialNumber;
	private final ExecutorService worker = Executors.newSingleThreadExecutor ();
	private final BlockingQueue<byte[]> acks = new LinkedBlockingQueue<> ();
	private final BlockingQueue<byte[]> hostReplies = new LinkedBlockingQueue<> ();
	private final List<byte[]> received = new ArrayList<> ();

	private Framing framing;
	private OutputStream out;
	private Socket socket;
	/** The card in the reader, and the card data the client sent in this transaction (track 2). */
	private String card, sent;
	private boolean textIds, terminalReady;
	private int textId, purchases, total;
	private String[] lastResult;
	/** The optional data (JSON) that the status response carries after its tags. */
	public String optionalData = "";
	private String[] pending;
	private byte[] cardRequest;

	public CardTerminal (String terminalId, String serialNumber)
	{
		this.terminalId = terminalId;
		this.serialNumber = serialNumber;
	}

	/** The "ip" link: connects to the client's listener, waiting up to five seconds for it. */
	public void connect (String host, int port) throws IOException, InterruptedException
	{
		for (int tries = 50; ; tries--) {
			try {
				socket = new Socket (host, port);
				break;
			} catch (IOException e) {
				if (tries == 0)
					throw e;
				Thread.sleep (100);
			}
		}
		run (socket.getInputStream (), socket.getOutputStream (), Framing.TCP);
	}

	public void run (InputStream in, OutputStream out, Framing framing)
	{
		this.out = out;
		this.framing = framing;
		Thread reader = new Thread (() -> {
			try {
				for (byte[] frame; (frame = framing.read (in)) != null; ) {
					if (frame.length == 0)
						continue;
					if (frame [0] == '[') {
						acks.add (frame);
						continue;
					}
					synchronized (received) {
						received.add (frame);
					}
					final byte[] request = frame;
					worker.execute (() -> answer (request));
				}
			} catch (IOException e) {
				// the link is gone
			}
		}, "CardTerminal.reader");
		reader.setDaemon (true);
		reader.start ();
	}

	public void close () throws IOException
	{
		worker.shutdownNow ();
		if (socket != null)
			socket.close ();
		else if (out != null)
			out.close ();
	}

	/** The frames the client sent, acknowledgements aside. */
	public List<byte[]> received ()
	{
		synchronized (received) {
			return new ArrayList<> (received);
		}
	}

	/** Inserts a card (track 2), or withdraws it with null: the terminal reports the card's status; a purchase waiting for a card takes it. */
	public void insertCard (String track2)
	{
		worker.execute (() -> {
			sendTld (";", track2 == null ? record ("1013", "0") : record ("1013", "1") + record ("3002", issuer (track2)));
			card = track2;
			if (pending != null && card != null)
				purchase (card);
		});
	}

	public void scanBarcode (String text)
	{
		worker.execute (() -> send (frame ((byte) 0xBC, text)));
	}

	/** Shows a text on the ECR, as the terminal's own display texts go. */
	public void showText (String text)
	{
		worker.execute (() -> display (text));
	}

	/** Prints a text of the terminal's own accord, outside any transaction. */
	public void print (String text)
	{
		worker.execute (() -> send (frame ((byte) 0x42, "  *" + text)));
	}

	/** Sends JSON to the client of the terminal's own accord. */
	public void sendJson (String json)
	{
		worker.execute (() -> send (frame ((byte) 0x49, "1?20000000" + json)));
	}

	/** Sends data for the host through the client's relay; the host's reply, empty when it failed. */
	public byte[] sendToHost (byte[] data) throws InterruptedException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream ();
		frame.write (0x49);
		frame.writeBytes (bytes ("10" + "0000000" + "030" + "000"));
		frame.writeBytes (data);
		worker.execute (() -> send (frame.toByteArray ()));
		return hostReplies.poll (20, TimeUnit.SECONDS);
	}

	private void answer (byte[] request)
	{
		String text = new String (request, StandardCharsets.ISO_8859_1);
		if (request [0] == 0x61) {
			// device attributes: the second ability byte asks for text ids and terminal ready
			textIds = (request [request.length - 2] & 0x10) != 0;
			terminalReady = (request [request.length - 2] & 0x08) != 0;
			send (frame ((byte) 0x63, record ("1002", terminalId) + record ("1003", "0001") + record ("1004", "4801")
				+ record ("1005", "0100") + record ("1010", serialNumber) + optionalData));
			localMode ("D 0", "");
			return;
		}
		write (ACK);
		switch (request [0] & 0xFF) {
		case 0x51:
			// operator, type, then three amounts of 11 digits, each after its type byte
			pending = new String[] { text.substring (21, 25), text.substring (27, 38), type (request [26]) };
			if (card != null)
				purchase (card);
			else
				display (CARD_REQUEST, "INSERT CARD " + amount (pending [1]));
			break;
		case 0x52:
			sent = text.substring (3);
			if (pending != null) {
				purchase (sent);
			} else if (cardRequest != null) {
				sendTld (":", answerTld (cardRequest));
				cardRequest = null;
			}
			break;
		case 0x53:
			administration (text.substring (21, 25), ((request [25] & 0xFF) << 8) | (request [26] & 0xFF));
			break;
		case 0xAA:
			if (request [1] == ' ')
				display ("BIB ADMIN " + Integer.toHexString (((request [8] & 0xFF) << 8) | (request [9] & 0xFF)) + " OPERATOR " + text.substring (2, 8).trim ());
			else
				display ("BIB " + text.charAt (1) + " OPERATOR " + text.substring (2, 8).trim () + " AMOUNT " + amount (text.substring (8, 19)));
			localMode ("D 0", "");
			break;
		case 0x49:
			sendData (text.substring (1, 3), Arrays.copyOfRange (request, 11, request.length));
			break;
		default:
			break;
		}
	}

	private void purchase (String track)
	{
		String pan = track.split ("=") [0];
		String masked = "*".repeat (pan.length () - 4) + pan.substring (pan.length () - 4);
		String sum = amount (pending [1]);
		purchases++;
		total += Integer.parseInt (pending [1]);
		display ("AMOUNT " + sum);
		display ("APPROVED " + sum);
		send (frame ((byte) 0x42, "  *" + pending [2] + "\nTERMINAL " + terminalId + "\nOPERATOR " + pending [0] + "\nCARD " + masked
			+ "\nAMOUNT " + sum + "\nAPPROVED"));
		lastResult = result (issuer (pan) + masked, "");
		pending = null;
		localMode ("D  ", String.join (";", lastResult));
	}

	/** The local mode fields of the pending purchase: its card (issuer, masked number) and, when rejected, why. */
	private String[] result (String card, String rejection)
	{
		return new String[] { card, new SimpleDateFormat ("yyyyMMddHHmmss").format (new Date ()), "0",
			"001", String.format ("%06d", purchases), String.format ("%04d", purchases), Integer.toString (Integer.parseInt (pending [1])),
			"", rejection, "0", "0", terminalId, "", "", rejection.isEmpty () ? "00" : "", "", "", "", "", "", "", "", "", "", "", "",
			pending [0], Integer.toString (purchases), pending [2] };
	}

	private void administration (String operator, int code)
	{
		if (code == ADM_CANCEL) {
			// a purchase waiting for a card ends, not approved; with none there is nothing to end
			if (pending != null) {
				display ("CANCELLED " + amount (pending [1]));
				localMode ("D!0", String.join (";", result ("", "CANCELLED")));
				pending = null;
				return;
			}
		} else if (code == ADM_LAST_FINANCIAL_RESULT) {
			if (lastResult != null)
				send (frame ((byte) 0x45, "  " + String.join (";", lastResult)));
			else
				send (frame ((byte) 0x45, "!0"));
		} else {
			sendTld ("01", "OPERATOR " + operator + ";ADMIN " + Integer.toHexString (code));
			sendTld ("04", purchases + ";" + total);
			send (frame ((byte) 0x42, "  *REPORT " + Integer.toHexString (code) + "\nOPERATOR " + operator
				+ "\nPURCHASES " + purchases + "\nTOTAL " + amount (Integer.toString (total))));
		}
		localMode ("D 0", "");
	}

	private void sendData (String code, byte[] data)
	{
		String text = new String (data, StandardCharsets.ISO_8859_1);
		switch (code) {
		case "19":
		case "1<":
			// the card info group with the reader empty: the terminal asks for a card, then answers with the card data sent
			if (card == null && text.equals (record ("2000", "3000"))) {
				cardRequest = data;
				display (CARD_REQUEST, "INSERT CARD");
				break;
			}
			sendTld (":", answerTld (data));
			// after the card info group the terminal stays in bank mode: the ECR goes on with the card
			if (!text.equals (record ("2000", "3000")))
				localMode ("D 0", "");
			break;
		case "1>":
		case "22":
			JsonObject request = JsonParser.parseString (text).getAsJsonObject ();
			JsonObject response = new JsonObject ();
			boolean more = false;
			for (Map.Entry<String, JsonElement> key : request.entrySet ()) {
				JsonObject answer = new JsonObject ();
				answer.addProperty ("status", "00");
				if (key.getValue ().isJsonObject () && key.getValue ().getAsJsonObject ().has ("rows")) {
					JsonObject print = key.getValue ().getAsJsonObject ();
					answer.addProperty ("statustext", "printed " + print.getAsJsonArray ("rows").size () + " rows");
					more = print.has ("more") && print.get ("more").getAsInt () == 1;
				} else {
					answer.addProperty ("statustext", key.getKey () + " done");
				}
				response.add (key.getKey (), answer);
			}
			send (frame ((byte) 0x49, "1?20000000" + response));
			if (!more)
				localMode ("D 0", "");
			break;
		case "11":
			// the host's reply to sendToHost; the host session then ends
			hostReplies.add (data);
			send (frame ((byte) 0x49, "1420000000"));
			break;
		case "15":
			hostReplies.add (new byte[0]);
			break;
		default:
			break;
		}
	}

	/** A TLD answer: each requested tag with its value here, or with the data it was sent. */
	private String answerTld (byte[] request)
	{
		String text = new String (request, StandardCharsets.ISO_8859_1), card = this.card != null ? this.card : sent;
		StringBuilder answer = new StringBuilder ();
		for (int pos = 0; pos + 4 <= request.length; ) {
			String tag = text.substring (pos, pos + 4), data = "";
			if (pos + 4 < request.length && request [pos + 4] == US) {
				int length = Integer.parseInt (text.substring (pos + 5, pos + 9));
				data = text.substring (pos + 10, pos + 10 + length);
				pos += 11 + length;
			} else {
				pos += 4;
			}
			switch (tag) {
			case "2000":
				// a VAS group: the card info group is answered with the card read, its
				// service code (after the expiry date) as the ICC group
				if (data.equals ("3000") && card != null) {
					String[] track = card.split ("=");
					answer.append (record ("3000", track [1].substring (4, 7)) + record ("3001", track [0])
						+ record ("3002", issuer (card)) + record ("3009", card));
					continue;
				}
				break;
			case "2001":
				// the customer id: the card's issuer and last four digits
				String pan = card == null ? "" : card.split ("=") [0];
				data = card == null ? "" : issuer (card) + pan.substring (pan.length () - 4);
				break;
			case "1002": data = terminalId; break;
			case "1010": data = serialNumber; break;
			default: break;
			}
			answer.append (record (tag, data));
		}
		return answer.toString ();
	}

	private void sendTld (String code, String data)
	{
		send (frame ((byte) 0x49, (code.length () == 1 ? "1" + code : code) + "20000000" + data));
	}

	private void display (String text)
	{
		display (++textId, text);
	}

	private void display (int id, String text)
	{
		send (frame ((byte) 0x41, textIds ? "001" + "1;" + id + ";" + text : "000" + text));
	}

	/** Ends the transaction: the card data sent is forgotten. */
	private void localMode (String status, String fields)
	{
		sent = null;
		send (frame ((byte) 0x44, status.substring (1) + fields));
		if (terminalReady)
			send (frame ((byte) 0x49, "1=20000000"));
	}

	private static String record (String tag, String data)
	{
		return tag + (char) US + String.format ("%04d", data.length ()) + (char) US + data + (char) RS;
	}

	/** The card's issuer, by the first digit of its number; none for a number that starts with no digit. */
	private static String issuer (String track2)
	{
		return Character.isDigit (track2.charAt (0)) ? String.format ("%02d", track2.charAt (0) - '0') : "";
	}

	/** The transaction type's name: a purchase (0x30), or else the type as sent. */
	private static String type (byte type)
	{
		return type == 0x30 ? "PURCHASE" : "TYPE " + Integer.toHexString (type & 0xFF);
	}

	private static String amount (String cents)
	{
		int value = Integer.parseInt (cents.trim ());
		return value / 100 + "." + String.format ("%02d", value % 100);
	}

	private static byte[] bytes (String text)
	{
		return text.getBytes (StandardCharsets.ISO_8859_1);
	}

	private static byte[] frame (byte command, String text)
	{
		byte[] body = bytes (text);
		byte[] frame = new byte [body.length + 1];
		frame [0] = command;
		System.arraycopy (body, 0, frame, 1, body.length);
		return frame;
	}

	private synchronized void write (byte[] frame)
	{
		try {
			framing.write (out, frame);
		} catch (IOException e) {
			// the link is gone
		}
	}

	/** Sends a frame and waits for the client's [00]; the status response 0x63 gets none. */
	private void send (byte[] frame)
	{
		write (frame);
		if (frame [0] != 0x63) {
			try {
				acks.poll (5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread ().interrupt ();
			}
		}
	}
}
