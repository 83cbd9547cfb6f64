package eu.quamera.baxi.ef;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * TLD requests of the extra functionality. Each is one TLD field, tag US four digit length US data
 * RS, with a tag from TLDTag; a VAS request carries the group it asks for as data, the other tags
 * name the entries wanted and carry none.
 */
public enum TLDCommand
{
    /** The card info group: the card tags 3000 and up, as BaxiEFMsgListener reads them */
    CardInfoAllTags(TLDTag.VAS, "3000"),
    /** The customer info group: the customer tags 2000 and up */
    VASCustomerInfo(TLDTag.VAS, "2000"),
    PspCommand(TLDTag.PspCommand, ""),
    CustomerId(TLDTag.CustomerID, ""),
    InformationField1(TLDTag.InformationField1, ""),
    CardValidation(TLDTag.CardValidation, ""),
    PspVasIdCustomerInfo(TLDTag.PspVasId, "2000");

    private static final byte US = 0x1F;
    private static final byte RS = 0x1E;

    private final byte[] tag;
    private final String data;

    TLDCommand(byte[] tag, String data)
    {
        this.tag = tag;
        this.data = data;
    }

    public byte[] getBytes() throws UnsupportedEncodingException
    {
        // ISO-8859-1 gives one byte per character, so value.length is the data's character count.
        // Empty data gives length 0000 and no data bytes before RS.
        byte[] value = data.getBytes("ISO-8859-1");
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        field.write(tag, 0, tag.length);
        field.write(US);
        // The length is zero-padded to four digits, so data "2000" is sent as 0004. All data here
        // is at most four characters.
        byte[] length = String.format("%04d", value.length).getBytes("ISO-8859-1");
        field.write(length, 0, length.length);
        field.write(US);
        field.write(value, 0, value.length);
        field.write(RS);
        return field.toByteArray();
    }

    /**
     * The fields of the commands one after the other, as one TLD request.
     */
    public static byte[] getCommandListAsBytes(TLDCommand[] commands) throws UnsupportedEncodingException
    {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // Fields are written in array order. An empty array gives an empty request.
        for (TLDCommand command : commands)
        {
            byte[] field = command.getBytes();
            list.write(field, 0, field.length);
        }
        return list.toByteArray();
    }
}
