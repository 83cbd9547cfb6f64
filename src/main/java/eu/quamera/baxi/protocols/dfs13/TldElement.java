package eu.quamera.baxi.protocols.dfs13;

/**
 * One tag, value and separator set for a single TLD entry. The separators are copied from the
 * static US and RS when the object is constructed, so later calls to setUS or setRS do not change
 * objects that already exist.
 */
public class TldElement
{

    /**
     * Unit Separator
     */
    private static byte US = 0x1F;

    /**
     * Record Separator
     */
    private static byte RS = 0x1E;

    /**
     * The tag is always four bytes. setTldTag can replace this array with one of any length.
     */
    private byte[] _TldTag = new byte[4];

    private byte _UnitSeparator = US;

    /**
     * This is a fixed buffer of 3072 bytes. tldLength records how many of those bytes are in use.
     */
    private byte[] _TldValue = new byte[3072];

    private byte _RecordSeparator = RS;

    private int tldLength = 0;

    private int fieldPosition = 0;

    public static byte getUS()
    {
        return US;
    }

    /**
     * This changes the separator for every TldElement constructed afterwards, process-wide.
     */
    public static void setUS(byte US)
    {
        TldElement.US = US;
    }

    public static byte getRS()
    {
        return RS;
    }

    /**
     * This changes the record separator for every TldElement constructed afterwards, process-wide.
     */
    public static void setRS(byte RS)
    {
        TldElement.RS = RS;
    }

    public TldElement()
    {
        _UnitSeparator = US;
        _RecordSeparator = RS;
        tldLength = 0;
        fieldPosition = 0;
    }

    /**
     * @param tldTag
     *            the 4-byte tag copied into this element
     */
    public TldElement(byte[] tldTag)
    {
        _UnitSeparator = US;
        _RecordSeparator = RS;
        tldLength = 0;
        fieldPosition = 0;
        // Exactly four bytes are copied. A shorter array throws IndexOutOfBoundsException, and
        // bytes past the fourth are ignored.
        System.arraycopy(tldTag, 0, _TldTag, 0, 4);
    }

    /**
     * @return Returns the tldTag.
     */
    public byte[] getTldTag()
    {
        return _TldTag;
    }

    /**
     * @param tldTag
     *            The tldTag to set.
     */
    public void setTldTag(byte[] tldTag)
    {
        // The array is stored by reference, so changes the caller makes later are visible here.
        _TldTag = tldTag;
    }

    /**
     * @return Returns the unit separator.
     */
    public byte getUnitSeparator()
    {
        return _UnitSeparator;
    }

    /**
     * @param unitSeparator
     *            The unit separator to set.
     */
    public void setUnitSeparator(byte unitSeparator)
    {
        _UnitSeparator = unitSeparator;
    }

    /**
     * @return Returns the tldValue.
     */
    public byte[] getTldValue()
    {
        // This returns the whole 3072-byte buffer by reference. Use tldLength to find the
        // meaningful bytes.
        return _TldValue;
    }

    /**
     * @param tldValue
     *            The tldValue to set.
     */
    public void setTldValue(byte[] tldValue)
    {
        _TldValue = tldValue;
    }

    /**
     * @return Returns the record separator.
     */
    public byte getRecordSeparator()
    {
        return _RecordSeparator;
    }

    /**
     * @param fieldSeparator
     *            The record separator to set.
     */
    public void setRecordSeparator(byte fieldSeparator)
    {
        _RecordSeparator = fieldSeparator;
    }

    /**
     * @return Returns the tldLength.
     */
    public int getTldLength()
    {
        return tldLength;
    }

    /**
     * @param tldLength
     *            The tldLength to set.
     */
    public void setTldLength(int tldLength)
    {
        this.tldLength = tldLength;
    }

    /**
     * @return Returns the fieldPosition.
     */
    public int getFieldPosition()
    {
        return fieldPosition;
    }

    /**
     * @param fieldPosition
     *            The fieldPosition to set.
     */
    public void setFieldPosition(int fieldPosition)
    {
        this.fieldPosition = fieldPosition;
    }
}
