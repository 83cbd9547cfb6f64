package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * <p>Title: PrintTextEventArgs Class</p>
 * <p>Description: Contains the PrintText notification data </p>
 */

public class PrintTextEventArgs extends EventObject {

	/**
	 * Keep this unchanged so serialized events stay compatible.
	 */
	private static final long serialVersionUID = 6659780188691117512L;
    /**
     * Variable for a string with info for the PrintText notification event.
     */
    private String PrintText;

   /**
    * Constructor for the class PrintTextEventArgs.
    * @param source Object: the initial sender of the event.
    */
    public PrintTextEventArgs(Object source) {
        super(source);
        // Starts as an empty string, so getPrintText returns "" rather than null for this
        // constructor.
        PrintText = "";
        }


   /**
    * Constructor for the class PrintTextEventArgs.
    * @param source Object: the initial sender of the event.
    * @param printtext String: info for the PrintText notification event.
    */
    public PrintTextEventArgs(Object source, String printtext) {
        super(source);
        // Stored as given; a null argument makes getPrintText return null.
        PrintText = printtext;
    }

    public String getPrintText(){
      return PrintText;
    }
}
