/*
 * Sends debug text to logcat, tag jbaxi, once setTraceLevel sets any level but the default
 * LOG_NEVER; if that call throws, System.out gets the text.
 */
package eu.quamera.baxi.log;

public class BaxiDebug {

	private static enTraceLevel traceLevel = enTraceLevel.LOG_NEVER;
	
	public static void Print(String adebugtext){
		try {
			if (traceLevel != enTraceLevel.LOG_NEVER )
				android.util.Log.d("jbaxi", adebugtext);
		} catch (Exception ex){
			System.out.println("Log.d failed and is routed to System.out with:\n" + adebugtext);			
		}
	}
	
	public static void setTraceLevel(enTraceLevel atracelevel){
		traceLevel = atracelevel;
	}

	static void PrintLevel1(String adebugtext){
	}
	
}
