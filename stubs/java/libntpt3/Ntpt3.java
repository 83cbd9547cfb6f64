package libntpt3;

import com.alnolix.pclservice.TeliumFile;
import com.alnolix.pclservice.TmsParam;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Stand-in for libntpt3 (the file sharing library, not here) and for the terminal it serves, whose
 * natives reach it through stubs/robolectric/host/NativeLibraries. The terminal's files are kept in
 * a folder of this JVM's own, its TMS parameters in memory; an update succeeds when the file
 * sharing server runs on the port that the TMS parameters name; they are of version 0, before
 * TmsParam.TMS_PARAM_READ_VERSION_010000. Results are those of
 * PCLFileSharingResult: 0, an errno (-2 for a missing file) or a library error.
 */
public final class Ntpt3
{
	private static final int INVALID_PARAMETER = -10001, INVALID_CALL = -10016, CONNECTION = -10017;
	private static final int ENOENT = -2;
	private static File terminal;
	private static final Properties tms = new Properties ();
	private static int state = 0, port = -1;

	private Ntpt3 ()
	{
	}

	private static synchronized File terminal (String path) throws IOException
	{
		if (terminal == null)
			terminal = Files.createTempDirectory ("terminal").toFile ();
		return new File (terminal, path);
	}

	public static synchronized int NTPT3StartServer (Object self, int serverPort, boolean isNotNetwork, boolean manual)
	{
		if (serverPort <= 0 || serverPort > 0xFFFF)
			return INVALID_PARAMETER;
		if (state != 0)
			return INVALID_CALL;
		port = serverPort;
		state = 2;
		return 0;
	}

	public static synchronized int NTPT3StopServer (Object self, boolean install)
	{
		if (state == 0)
			return INVALID_CALL;
		state = 0;
		return 0;
	}

	public static synchronized int NTPT3Shutdown (Object self)
	{
		state = 0;
		return 0;
	}

	public static synchronized int NTPT3ServerState (Object self)
	{
		return state;
	}

	private static synchronized int session ()
	{
		return state == 2 ? 0 : CONNECTION;
	}

	public static int NTPT3ServerRestart (Object self)
	{
		return session ();
	}

	public static int NTPT3ServerCommit (Object self)
	{
		return session ();
	}

	public static int NTPT3ServerInstallOffline (Object self)
	{
		return session ();
	}

	public static int NTPT3ServerSuspend (Object self)
	{
		return session ();
	}

	public static int NTPT3ServerCancel (Object self)
	{
		return session ();
	}

	public static int NTPT3StartEcho (Object self, int delay)
	{
		return session ();
	}

	public static int NTPT3StopEcho (Object self)
	{
		return session ();
	}

	public static int NTPT3SendFileToTelium (Object self, String local, String telium, boolean compressed)
	{
		return copy (new File (local), () -> new File (terminal (telium), new File (local).getName ()));
	}

	public static int NTPT3GetFileFromTelium (Object self, String telium, String local)
	{
		return copy (() -> terminal (telium), new File (local, new File (telium).getName ()));
	}

	public static TeliumFile[] NTPT3GetFileListFromTelium (Object self, String path)
	{
		try {
			File[] files = terminal (path).listFiles ();
			if (session () != 0 || files == null)
				return null;
			TeliumFile[] list = new TeliumFile [files.length];
			for (int i = 0; i < files.length; i++)
				list [i] = new TeliumFile (files [i].getName (), files [i].length ());
			return list;
		} catch (IOException e) {
			return null;
		}
	}

	public static int NTPT3DeleteFileFromTelium (Object self, String path)
	{
		try {
			return session () != 0 ? CONNECTION : Files.deleteIfExists (terminal (path).toPath ()) ? 0 : ENOENT;
		} catch (IOException e) {
			return INVALID_PARAMETER;
		}
	}

	public static int NTPT3DeletePackageFromTelium (Object self, String path)
	{
		return NTPT3DeleteFileFromTelium (self, path);
	}

	private interface TerminalFile
	{
		File get () throws IOException;
	}

	private static int copy (TerminalFile from, File to)
	{
		try {
			return copy (from.get (), () -> to);
		} catch (IOException e) {
			return INVALID_PARAMETER;
		}
	}

	private static int copy (File from, TerminalFile to)
	{
		if (session () != 0)
			return CONNECTION;
		if (!from.isFile ())
			return ENOENT;
		try {
			File target = to.get ();
			target.getParentFile ().mkdirs ();
			Files.copy (from.toPath (), target.toPath (), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch (IOException e) {
			return INVALID_PARAMETER;
		}
	}

	// The terminal's TMS parameters, for PclService

	public static synchronized boolean tmsReadParam (Object service, TmsParam param, byte[] resp)
	{
		try {
			set (param, "target", tms.getProperty ("target"));
			set (param, "port", tms.getProperty ("port"));
			set (param, "identifier", tms.getProperty ("identifier"));
			set (param, "currentSslProfile", tms.getProperty ("currentSslProfile"));
			set (param, "sslProfiles", tms.containsKey ("sslProfiles") ? tms.getProperty ("sslProfiles").split (",") : null);
			set (param, "networkType", tms.containsKey ("networkType") ? Integer.valueOf (tms.getProperty ("networkType")) : null);
			set (param, "version", TmsParam.TMS_PARAM_READ_VERSION_010000);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException (e);
		}
		resp [0] = 0;
		return true;
	}

	/** What the native code does through JNI: sets the object's fields. */
	private static void set (TmsParam param, String name, Object value) throws ReflectiveOperationException
	{
		Field field = TmsParam.class.getDeclaredField (name);
		field.setAccessible (true);
		field.set (param, value);
	}

	public static synchronized boolean tmsWriteParam (Object service, TmsParam param, byte[] resp)
	{
		tms.clear ();
		put ("target", param.getTarget ());
		put ("port", param.getPort ());
		put ("identifier", param.getIdentifier ());
		put ("currentSslProfile", param.getCurrentSslProfile ());
		put ("sslProfiles", param.getSslProfiles () != null ? String.join (",", param.getSslProfiles ()) : null);
		put ("networkType", param.getNetworkType () != null ? param.getNetworkType ().toString () : null);
		resp [0] = 0;
		return true;
	}

	private static void put (String key, String value)
	{
		if (value != null)
			tms.setProperty (key, value);
	}

	public static boolean doUpdate (Object service, byte[] resp)
	{
		return update (tms.getProperty ("port"), resp);
	}

	public static boolean doUpdate (Object service, long timeout, byte[] resp)
	{
		return update (tms.getProperty ("port"), resp);
	}

	public static boolean doUpdate (Object service, TmsParam param, long timeout, byte[] resp)
	{
		return update (param.getPort (), resp);
	}

	private static synchronized boolean update (String tmsPort, byte[] resp)
	{
		resp [0] = (byte) ((state == 2 && String.valueOf (port).equals (tmsPort)) ? 0 : 1);
		return true;
	}
}
