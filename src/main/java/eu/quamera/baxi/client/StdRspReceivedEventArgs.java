package eu.quamera.baxi.client;

import java.util.EventObject;

public class StdRspReceivedEventArgs extends EventObject {
	/**
	 * Keep this unchanged so serialized events stay compatible.
	 */
	private static final long serialVersionUID = -7906024300015370719L;

    /**
      * Variable to store the method result.
      */
     private String _result;

     public StdRspReceivedEventArgs(Object source) {
        // Leaves _result null, so getResponse returns null for events built this way.
        super(source);
     }

    /**
      * Constructor for the class StdRspReceivedEventArgs.
      * @param source Object: the initial sender of the event.
      * @param result String: the response in string format.
      */
     public StdRspReceivedEventArgs(Object source, String result) {
         super(source);
         _result = result;
     }

    /**
      * Gets the response in string format for the
      * command.
      *
      * @return result String
      */
     public String getResponse(){
         return _result;
     }
}
