/*
 * Defines logging levels with integer codes 0 to 4, from LOG_NEVER to LOG_ALWAYS; getValue gives a
 * level's code and setFromIntValue turns a code back into its level.
 */
package eu.quamera.baxi.log;

public enum enTraceLevel {

	LOG_NEVER(0),
	LOG_ERR(1),
	LOG_TRACE(2),
	LOG_DEBUG(3),
	LOG_ALWAYS(4);

	private int code;

    enTraceLevel(int value) { code = value; }
	public int getValue() { return code; }
	
    /**
     * Inverse of getValue for codes 0 to 4; any other code, such as -1 or 7, yields LOG_NEVER
     * instead of failing.
     */
    public static enTraceLevel setFromIntValue(int code)
    { 
    	enTraceLevel retval = LOG_NEVER;
    	switch (code)
    	{
    	case 0:
			retval = LOG_NEVER;
			break;
    	case 1:
			retval = LOG_ERR;
			break;
    	case 2:
			retval = LOG_TRACE;
			break;
    	case 3:
			retval = LOG_DEBUG;
			break;
    	case 4:
			retval = LOG_ALWAYS;
			break;
		default:
			retval = LOG_NEVER;
			break;
    	}
    	return  retval;
    }
}
