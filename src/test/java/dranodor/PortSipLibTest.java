/*
 * Checks that PortSipLib, reached only through the SDK's OnPortSIPEvent interface, forwards each
 * SDK callback to the runtime as one recorded call whose arguments match what was passed. Each
 * assertion reads the newest recorded call, so it has to come straight after the callback it
 * checks.
 */
package dranodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;
import host.AndroidHostRunner;
import java.util.List;
import java.util.Set;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The VoIP SDK's events reach the runtime through the peer with their arguments unchanged. */
@RunWith(AndroidHostRunner.class)
public class PortSipLibTest
{
	/**
	 * Reads the last entry of Runtime.calls(), which is the call just made when calls are recorded
	 * in order; it throws if nothing has been recorded yet.
	 */
	private static Runtime.Call lastCall ()
	{
		List<Runtime.Call> all = Runtime.calls ();
		return all.get (all.size () - 1);
	}

	@Test
	public void sdkEventsArriveUnchanged ()
	{
		OnPortSIPEvent events = new PortSipLib (RuntimeEnvironment.getApplication ());
		byte[] body = { 1, 2, 3 };
		events.onRecvMessage (42L, "text/plain", "hello", body, body.length);
		assertEquals ("PortSip.Droid.PortSipLib.onRecvMessage", lastCall ().toString ());
		// The primitives arrive boxed, so 42L must stay a Long and body.length an Integer of 3 for
		// the arrays to compare equal.
		assertArrayEquals (new Object[] { 42L, "text/plain", "hello", body, 3 }, lastCall ().arguments);
		// assertArrayEquals would also accept an equal copy of the bytes; assertSame proves the
		// very array the SDK passed reaches the runtime.
		assertSame (body, lastCall ().arguments [3]);

		events.onInviteIncoming (7L, "a", "b", "c", "d", "e", "f", true, false, "sip");
		assertArrayEquals (new Object[] { 7L, "a", "b", "c", "d", "e", "f", true, false, "sip" }, lastCall ().arguments);

		Set<PortSipEnumDefine.AudioDevice> devices = Set.of (PortSipEnumDefine.AudioDevice.EARPIECE);
		events.onAudioDeviceChanged (PortSipEnumDefine.AudioDevice.EARPIECE, devices);
		assertArrayEquals (new Object[] { PortSipEnumDefine.AudioDevice.EARPIECE, devices }, lastCall ().arguments);

		// A null string argument must pass through as null in its slot.
		events.onWaitingVoiceMessage (null, 1, 2, 3, 4);
		assertArrayEquals (new Object[] { null, 1, 2, 3, 4 }, lastCall ().arguments);
	}
}
