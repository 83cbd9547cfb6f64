/*
 * Defines the int codes a client receives when a request is rejected, in three ranges: 7100 to
 * 7104 for general conditions, 7400 onwards for configuration properties, and 7500 onwards for
 * method arguments. NOT_SET (-1) stands for no rejection. InputValidator returns many of these
 * codes, and getMethodRejectString turns any code back into a readable name, so each new code
 * needs a matching case there to print as more than a number.
 */
package eu.quamera.baxi.client;

/**
 * <p>Title: MethodReject class</p>
 * <p>Description: A list of reasons to use as return code to client for a
 * failed request for an action. </p>
 */
@SuppressWarnings("unused")
public class MethodReject {

// general
    protected static final int NOT_SET = -1;
    /**
     * InputValidator returns none of the codes 7100 to 7104.
     */
    protected static final int PROCESSING_PREVIOUS_COMMAND = 7100;
    protected static final int UNABLE_TO_PROCESS = 7101;
    protected static final int ALREADY_OPEN = 7102;
    /**
     * Its text form is "NOT ACTIVE", with a space, not the constant name.
     */
    protected static final int NOT_ACTIVE = 7103;
    /**
     * Its text form is "TERMINAL BUSY, ADM.", not the constant name.
     */
    protected static final int TERMINAL_BUSY_ADM = 7104;

// PROPERTIES
    protected static final int PROPERTIES = 7400;

    /**
     * validateForOpen returns this when the log file prefix is null or longer than 20 characters;
     * the prefix is the first property it checks.
     */
    protected static final int PROPERTY_LOG_FILE_PREFIX = 7401;
    protected static final int PROPERTY_LOG_FILE_PATH = 7402;
    /**
     * Returned when InetAddress.getByName cannot resolve the configured host address.
     */
    protected static final int PROPERTY_HOST_IP_ADDRESS = 7403;
    /**
     * Returned when the extended vendor info fails its character, delimiter, length or vendor-name
     * checks.
     */
    protected static final int PROPERTY_VENDOR_INFO_EXTENDED = 7404;
    protected static final int PROPERTY_TRACE_LEVEL = 7405;
    protected static final int PROPERTY_BAUD_RATE = 7406;
    /**
     * Returned for a com port outside 0..99.
     */
    protected static final int PROPERTY_COM_PORT = 7407;
    /**
     * Returned for a host port outside 1024..65535.
     */
    protected static final int PROPERTY_HOST_PORT = 7408;
    protected static final int PROPERTY_INDICATE_EOT_TRANSACTION = 7409;
    protected static final int PROPERTY_CUTTER_SUPPORT = 7410;
    protected static final int PROPERTY_PRINTER_WIDTH = 7411;
    protected static final int PROPERTY_DISPLAY_WIDTH = 7412;
    protected static final int PROPERTY_POWER_CYCLE_CHECK = 7413;
    protected static final int PROPERTY_TID_SUPERVISION = 7414;
    protected static final int PROPERTY_AUTO_GET_CUSTOMER_INFO = 7415;
    /**
     * Returned only when the com port is 0 and the device string is null or empty.
     */
    protected static final int PROPERTY_DEVICE_STRING = 7416;
    /**
     * This code and 7418 have no case in getMethodRejectString, so they print as "Unknown method
     * reject:7417" and "Unknown method reject:7418".
     */
    protected static final int PROPERTY_INGENICO_VENDOR_ID = 7417;
    protected static final int PROPERTY_INGENICO_PRODUCT_ID = 7418;
 
    /**
     * No constant uses 7419; the property codes also skip 7427, 7430, 7433 and 7434.
     */
    protected static final int PROPERTY_TERMINAL_READY = 7420;

    protected static final int PROPERTY_DISPLAY_ID = 7421;
    protected static final int PROPERTY_EXTENDED_LOCALMODE = 7422;
    
    protected static final int PROPERTY_MSG_ROUTER_IP_ADDRESS = 7423;
    protected static final int PROPERTY_MSG_ROUTER_ON = 7424;
    protected static final int PROPERTY_MSG_ROUTER_PORT = 7425;
    /**
     * Returned by validateForOpen when getUseSplitDisplayText gives a value other than 0 or 1.
     */
    protected static final int PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT = 7426;
    
    protected static final int PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM = 7428;
    /**
     * Returned when the serial driver, lowercased, equals none of the three TerminalIOTypes values
     * that validateCommunicationDriver compares against.
     */
    protected static final int PROPERTY_COMMUNICATION_DRIVER = 7429;
    protected static final int PROPERTY_LOG_AUTO_DELETE_DAYS = 7431;
    protected static final int PROPERTY_SOCKET_LISTENER_PORT = 7432;
    protected static final int PROPERTY_PREVENT_LOYALTY_FROM_PURCHASE = 7435;
    protected static final int PROPERTY_PIN_BY_PASS = 7436;
    /**
     * Link control timeout is the last property validateForOpen checks; this code is returned for
     * values other than 0 or 7..55.
     */
    protected static final int PROPERTY_LINK_CONTROL_TIMEOUT = 7437;

// arguments
    protected static final int ARG = 7500;
    /**
     * Codes 7501 to 7516 reject method arguments rather than properties. Of these, InputValidator
     * returns ARG_INVALID_TRACK_LENGTH, ARG_INVALID_OPERID, ARG_INVALID_ADMIN_CODE and the
     * TRANSFER_AMOUNT codes.
     */
    protected static final int ARG_ONLY_TRACK_2_SUPPORT = 7501;
    protected static final int ARG_INVALID_TRACK_LENGTH = 7502;
    protected static final int ARG_TRANSFER_AMOUNT_INVALID_TYPE = 7503;
    protected static final int ARG_TRANSFER_AMOUNT_DATA_TOO_LONG = 7504;
    protected static final int ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG = 7505;
    /**
     * Also returned for malformed data in validateForBibAdmin and for missing data in
     * validateForBibTransaction, not only for a bad operator id.
     */
    protected static final int ARG_INVALID_OPERID = 7506;
    protected static final int ARG_INVALID_ADMIN_CODE = 7507;
    protected static final int ARG_TLD_UNKNOWN_TYPE = 7508;
    protected static final int ARG_TLD_BAD_FIELD_VALUE = 7509;
    protected static final int ARG_TLD_COULD_NOT_BUILD = 7510;
    protected static final int ARG_TRANSFER_AMOUNT_PCC_TOO_LONG = 7511;
    protected static final int ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC = 7512;
    protected static final int ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG = 7513;
    protected static final int ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC = 7514;
    protected static final int ARG_JSON_BAD_FIELD_VALUE = 7515;
    protected static final int ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG = 7516;



    /**
     * Returns the name of a code. Any value without a case, such as 0 or 7419, gives "Unknown
     * method reject:" followed by the number, for example "Unknown method reject:7419".
     */
    static protected String getMethodRejectString(int value) {
        String mr = "";
        switch (value) {
        // Constants can serve as case labels because each is a compile-time constant int. Two
        // constants with the same value would be duplicate labels and would not compile.
        case NOT_SET:
        	mr = "NOT_SET";
            break;
        case PROCESSING_PREVIOUS_COMMAND:
        	mr = "PROCESSING_PREVIOUS_COMMAND";
            break;
        case UNABLE_TO_PROCESS:
        	mr = "UNABLE_TO_PROCESS";
            break;
        case ALREADY_OPEN:
        	mr = "ALREADY_OPEN";
            break;
        case NOT_ACTIVE:
        	mr = "NOT ACTIVE";
            break;
        case TERMINAL_BUSY_ADM:
        	mr = "TERMINAL BUSY, ADM.";
            break;
// PROPERTIES
        case PROPERTIES:
            mr = "PROPERTIES";
            break;
        case PROPERTY_BAUD_RATE:
            mr = "PROPERTY_BAUD_RATE";
            break;
        case PROPERTY_COM_PORT:
            mr = "PROPERTY_COM_PORT";
            break;
        case PROPERTY_COMMUNICATION_DRIVER:
            mr = "PROPERTY_COMMUNICATION_DRIVER";
            break;
        case PROPERTY_CUTTER_SUPPORT:
            mr = "PROPERTY_CUTTER_SUPPORT";
            break;
        case PROPERTY_DEVICE_STRING:
            mr = "PROPERTY_DEVICE_STRING";
            break;
        case PROPERTY_DISPLAY_ID:
            mr = "PROPERTY_DISPLAY_ID";
            break;
        case PROPERTY_DISPLAY_WIDTH:
            mr = "PROPERTY_DISPLAY_WIDTH";
            break;
        case PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT:
            mr = "PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT";
            break;
        case PROPERTY_EXTENDED_LOCALMODE:
            mr = "PROPERTY_EXTENDED_LOCALMODE";
            break;
        case PROPERTY_HOST_IP_ADDRESS:
            mr = "PROPERTY_HOST_IP_ADDRESS";
            break;
        case PROPERTY_HOST_PORT:
            mr = "PROPERTY_HOST_PORT";
            break;

        case PROPERTY_INDICATE_EOT_TRANSACTION:
            mr = "PROPERTY_INDICATE_EOT_TRANSACTION";
            break;
        case PROPERTY_LOG_AUTO_DELETE_DAYS:
            mr = "PROPERTY_LOG_AUTO_DELETE_DAYS";
            break;

        case PROPERTY_LOG_FILE_PATH:
            mr = "PROPERTY_LOG_FILE_PATH";
            break;
        case PROPERTY_LOG_FILE_PREFIX:
            mr = "PROPERTY_LOG_FILE_PREFIX";
            break;
        case PROPERTY_AUTO_GET_CUSTOMER_INFO:
            mr = "PROPERTY_AUTO_GET_CUSTOMER_INFO";
            break;
        case PROPERTY_MSG_ROUTER_IP_ADDRESS:
            mr = "PROPERTY_MSG_ROUTER_IP_ADDRESS";
            break;
        case PROPERTY_MSG_ROUTER_ON:
            mr = "PROPERTY_MSG_ROUTER_ON";
            break;
        case PROPERTY_MSG_ROUTER_PORT:
            mr = "PROPERTY_MSG_ROUTER_PORT";
            break;

        case PROPERTY_POWER_CYCLE_CHECK:
            mr = "PROPERTY_POWER_CYCLE_CHECK";
            break;
        case PROPERTY_PRINTER_WIDTH:
            mr = "PROPERTY_PRINTER_WIDTH";
            break;
        case PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM:
            mr = "PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM";
            break;
        case PROPERTY_SOCKET_LISTENER_PORT:
            mr = "PROPERTY_SOCKET_LISTENER_PORT";
            break;
        case PROPERTY_TERMINAL_READY:
            mr = "PROPERTY_TERMINAL_READY";
            break;
        case PROPERTY_TID_SUPERVISION:
            mr = "PROPERTY_TID_SUPERVISION";
            break;
        case PROPERTY_TRACE_LEVEL:
            mr = "PROPERTY_TRACE_LEVEL";
            break;
        case PROPERTY_PREVENT_LOYALTY_FROM_PURCHASE:
            mr = "PROPERTY_PREVENT_LOYALTY_FROM_PURCHASE";
            break;
        case PROPERTY_PIN_BY_PASS:
            mr = "PROPERTY_PIN_BY_PASS";
            break;

        case PROPERTY_VENDOR_INFO_EXTENDED:
            mr = "PROPERTY_VENDOR_INFO_EXTENDED";
            break;
        case PROPERTY_LINK_CONTROL_TIMEOUT:
            mr = "PROPERTY_LINK_CONTROL_TIMEOUT";
            break;

// arguments
        case ARG:
            mr = "ARG";
            break;

        case ARG_ONLY_TRACK_2_SUPPORT:
            mr = "ARG_ONLY_TRACK_2_SUPPORT";
            break;
        case ARG_INVALID_TRACK_LENGTH:
            mr = "ARG_INVALID_TRACK_LENGTH";
            break;
        case ARG_TRANSFER_AMOUNT_INVALID_TYPE:
            mr = "ARG_TRANSFER_AMOUNT_INVALID_TYPE";
            break;
        case ARG_TRANSFER_AMOUNT_DATA_TOO_LONG:
            mr = "ARG_TRANSFER_AMOUNT_DATA_TOO_LONG";
            break;
        case ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG:
            mr = "ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG";
            break;
        case ARG_INVALID_OPERID:
            mr = "ARG_INVALID_OPERID";
            break;
        case ARG_INVALID_ADMIN_CODE:
            mr = "ARG_INVALID_ADMIN_CODE";
            break;
        case ARG_TLD_UNKNOWN_TYPE:
            mr = "ARG_TLD_UNKNOWN_TYPE";
            break;
        case ARG_TLD_BAD_FIELD_VALUE:
            mr = "ARG_TLD_BAD_FIELD_VALUE";
            break;
        case ARG_TLD_COULD_NOT_BUILD:
            mr = "ARG_TLD_COULD_NOT_BUILD";
            break;
        case ARG_TRANSFER_AMOUNT_PCC_TOO_LONG:
        	mr = "ARG_TRANSFER_AMOUNT_PCC_TOO_LONG";
            break;
        case ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC:
        	mr = "ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC";
            break;
        case ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG:
        	mr = "ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG";
            break;
        case ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC:
        	mr = "ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC";
            break;
        case ARG_JSON_BAD_FIELD_VALUE :
        	mr = "ARG_JSON_BAD_FIELD_VALUE";
            break;
        case ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG:
        	mr = "ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG";
            break;

        // Also covers negative values other than -1 and any code added without a case here.
        default:
            mr = "Unknown method reject:" + value;
            break;
        }
        return mr;
    }

}
