package eu.quamera.baxi.client;

import java.util.EventObject;

// ----------------------------------------------------------------------------
/**
 * Event args class used for the EventListener Class
 * Contains a TldType and a TldData
 * tldType contains TldType
 * tldData contains the tld sent from the BaxiII server
 */
public class TLDReceivedEventArgs extends EventObject
{
    private static final long serialVersionUID = -3727930588103698126L;
    public String TldType;
    public byte[] TldData;

    /**
     * The no-data constructor leaves the type as an empty string and the data as a zero-length
     * array, so neither field is null.
     */
    public TLDReceivedEventArgs(Object source)
    {
        super(source);
        TldType = "";
        TldData = new byte[]{};
    }

    /**
     * Both values are stored exactly as given: the array is not copied and a null is not replaced.
     */
    public TLDReceivedEventArgs(Object source, String tldType, byte[] tldData)
    {
        super(source);
        TldType = tldType;
        TldData = tldData;
    }
}
