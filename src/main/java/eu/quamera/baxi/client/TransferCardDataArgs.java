/*
 * A mutable holder for a track type and a track data string, passed to the card data transfer
 * call; the no-argument constructor starts with type 0 and an empty string rather than null.
 */
package eu.quamera.baxi.client;

// ----------------------------------------------------------------------------
/**
 * Card data (name, data) for asynchronous method BaxiCtrl::transferCardData().
 *
 */
public class TransferCardDataArgs
{
    private int trackType ;
    private String trackData ;

    /**
     * Constructor
     */
    public TransferCardDataArgs()
    {
        trackType = 0 ;
        trackData = "" ;
    }

    /**
     *  Constructor
     * @param type
     * @param data
     */
    public TransferCardDataArgs (int type, String data)
    {
        // Stores both values as given, without checks, so a null data string stays null.
        trackType = type ;
        trackData = data ;
    }

    public int getTrackType()
    {
        return trackType;
    }

    public void setTrackType(int trackType)
    {
        this.trackType = trackType;
    }

    public String getTrackData()
    {
        return trackData;
    }

    public void setTrackData(String trackData)
    {
        this.trackData = trackData;
    }
}
// ---- end of file ----------------------------------------------------------
