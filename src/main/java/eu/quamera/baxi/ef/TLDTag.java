/*
 * Holds tag identifiers as constant four-byte arrays, each spelled with ASCII digit characters,
 * and the leading digit groups them into ranges starting with 1, 2, 3 and 4. Because the tags are
 * arrays, two of them match only by content, as with Arrays.equals, since == compares array
 * references.
 */
package eu.quamera.baxi.ef;

public class TLDTag
{
    // Application tags
    public static final byte[] CardInsertedStatus = new byte[]{'1', '0', '1', '3'};
    public static final byte[] ITUStatusInfo = new byte[]{'1', '0', '0', '1'};
    public static final byte[] VAS = new byte[]{'2', '0', '0', '0'};
    public static final byte[] PspVasId = new byte[]{'2', '0', '0', '8'};
    public static final byte[] PspCommand = new byte[]{'2', '0', '0', '2'};
    public static final byte[] CustomerID = new byte[]{'2', '0', '0', '1'};
    public static final byte[] StatusCode = new byte[]{'2', '0', '0', '3'};
    public static final byte[] InformationField1 = new byte[]{'2', '0', '0', '6'};
    /**
     * CardValidation uses '2015', outside the run from '2000' to '2008' above it.
     */
    public static final byte[] CardValidation = new byte[]{'2', '0', '1', '5'};

    public static final byte[] ICC = new byte[]{'3', '0', '0', '0'};
    public static final byte[] PAN = new byte[]{'3', '0', '0', '1'};
    public static final byte[] IssuerId = new byte[]{'3', '0', '0', '2'};
    public static final byte[] CountryCode = new byte[]{'3', '0', '0', '3'};
    public static final byte[] CardRestrictions = new byte[]{'3', '0', '0', '4'};
    public static final byte[] CardFee = new byte[]{'3', '0', '0', '5'};
    public static final byte[] Track2 = new byte[]{'3', '0', '0', '9'};
    public static final byte[] TCC = new byte[]{'3', '0', '1', '1'};
    public static final byte[] BankAgent = new byte[]{'3', '0', '1', '2'};

    /**
     * Tags with leading digit 4 follow; ZReportData is '4003', and no constant here uses '4002'.
     */
    public static final byte[] ReportDataHeader = new byte[]{'4', '0', '0', '0'};
    public static final byte[] ReconciliationData = new byte[]{'4', '0', '0', '1'};
    public static final byte[] ZReportData = new byte[]{'4', '0', '0', '3'};

    /**
     * Although listed apart, these two fall by leading digit into the 2 and 3 ranges.
     */
    public static final byte[] InformationField2 = new byte[]{'2', '0', '0', '7'};
    public static final byte[] RecurringToken = new byte[]{'3', '0', '3', '7'};

    /**
     * INFO belongs to the 4 range, next to the report tags.
     */
    public static final byte[] INFO = new byte[]{'4', '0', '0', '4'};
    // Device tags
    public static final byte[] TerminalSwcVersion = new byte[]{'1', '0', '0', '5'};

}
