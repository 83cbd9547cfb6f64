package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class TLDParser {

    public static byte[] TLD_TAG_TEST_INFO =       {0x31,0x30,0x30,0x30};
    public static byte[] TLD_TAG_STATUS_INFO =     {0x31,0x30,0x30,0x31};
    public static byte[] TLD_TAG_TERMINAL_ID =     {0x31,0x30,0x30,0x32};
    public static byte[] TLD_TAG_SITE_ID =         {0x31,0x30,0x30,0x33};
    public static byte[] TLD_TAG_TERMINAL_VERSION ={0x31,0x30,0x30,0x34};
    public static byte[] TLD_TAG_SWC_VERSION =     {0x31,0x30,0x30,0x35};
    public static byte[] TLD_TAG_ITU_SERIAL_NO =   {0x31,0x30,0x31,0x30};

    public static byte[] TLD_TAG_ENC_CARD_NO =           {0x33,0x30,0x30,0x37};
    public static byte[] TLD_TAG_ENC_CARD_NO_AND_ISSUER ={0x33,0x30,0x30,0x38};

    public static byte[] TLD_TAG_REPORTS_DATA_HEADER ={0x34,0x30,0x30,0x30};
    public static byte[] TLD_TAG_RECONC_AMOUNTS =    {0x34,0x30,0x30,0x31};
    public static byte[] TLD_TAG_X_REPORT_AMOUNTS =  {0x34,0x30,0x30,0x32};
    public static byte[] TLD_TAG_Z_REPORT_AMOUNTS =  {0x34,0x30,0x30,0x33};

    public static byte[] TLD_TAG_INFO_FIELD =        {0x34,0x30,0x30,0x34};
    public static byte[] TLD_TAG_TOPUP_CODE_DATA =   {0x34,0x30,0x30,0x35};



    public static final byte US = 0x1F;
    public static final byte RS = 0x1E;

    public static final int TLD_FIELD_MIN_LENGTH = 10;
    public static final int TLD_FIELD_MAX_LENGTH = 1000;

    public static final int MAX_LENGTH_TLD_DATA = 10000;

    
    public static byte[] TLD_TAG_TERMINAL_REBOOT    ={0x31,0x30,0x31,0x36};
    public static byte[] TLD_TAG_DEF_AUTH_DATA                ={0x34,0x30,0x30,0x36};

    public enum enType {
        NOT_SET,
        REQUEST,
        RESPONSE,
        COMMAND,
        STATUS,
        INFO;
    }



    private static boolean isEqualByteArrays(byte[] b1, byte[] b2){
        if( b1.length != b2.length) {
            return false;
        }
        for(int i=0;i<b1.length;i++){
            if(b1[i]!=b2[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBankModeSendDataTLDRequest(GuiCommand cmdSend){
        if(  !(("1920000000".equals(cmdSend.getData().substring(0, 10)) ||
                "1<20000000".equals(cmdSend.getData().substring(0,10))) && (cmdSend.getData().charAt(10) == '2' || cmdSend.getData().charAt(10) == '3')
                )){
            return false;
        }
        return true;
    }

    public static GuiCommand buildGuiCmdSendDataFromTLD(enType type, byte[] tldField){
        GuiCommand cmdSendData = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);
        if( type==enType.REQUEST){
            if( isEqualByteArrays(tldField, TLD_TAG_ENC_CARD_NO ) ){
                cmdSendData.setData("0820000000");
            }
            else
                    if( isEqualByteArrays(tldField, TLD_TAG_ENC_CARD_NO_AND_ISSUER ) ){
                cmdSendData.setData("0:200000000");
            }
                    else {
                        String data = "1920000000";
                        String strTLD = new String(tldField, Charset.forName("ISO-8859-1"));
                        data += strTLD;
                        cmdSendData.setData( data  );
                    }
        }else if( type==enType.COMMAND){
            String data = "1<20000000";
            String strTLD = new String(tldField, Charset.forName("ISO-8859-1"));
            data += strTLD;
            cmdSendData.setData( data  );
        }else{
            cmdSendData.setCmd( GuiCommand.enCommand.GUICMD_INVALID);
        }
        return cmdSendData;
    }

    public static boolean validateTldField(enType type, byte[] tldField) {
        boolean bRetCode = true;
        
        if ((tldField.length < 4)||((tldField.length != 4)&&(tldField.length<(TLD_FIELD_MIN_LENGTH+1)))){
        	bRetCode = false;        	
        }

        if (bRetCode){
            for(int i=0;i<4;i++){
                if(!isInRange(tldField[i], 0x30,0x39)) {
                    bRetCode = false;
                }
            }
        }

        if( bRetCode ){
            if (tldField.length == 4) {
                // a bare tag is only valid as a request
                if (type != enType.REQUEST) {
                    return false;
                }
            } else {
                if (tldField[4] != US || tldField[9] != US) {
                    bRetCode = false;
                }

                if (bRetCode) {
                    for (int i = 5; i < 9; i++) {
                        if (!isInRange(tldField[i], 0x30, 0x39)) {
                            bRetCode = false;
                        }
                    }
                }

                if (bRetCode) {
                    int dataLength = (tldField.length - TLD_FIELD_MIN_LENGTH - 1);
                    if (dataLength < 0 || dataLength > MAX_LENGTH_TLD_DATA) {
                        bRetCode = false;
                    }
                }

                if (bRetCode) {
                    if (tldField[tldField.length - 1] != RS) {
                        return false;
                    }
                }
            }
        }

        return bRetCode;
    }

    private static boolean isInRange( byte ch, int min, int max){
        int nCh = ch & 0xff;
        return (nCh <= max && nCh >= min );
    }

    private static boolean getNextTLDTag( byte[] fullTLD, int[] position, byte[] tag, byte[] data, int[] dataLength ) {
        boolean bRetCode = true;
        final int TLD_TAG_NUMBER_MAX_LENGTH = 10;
        dataLength[0] = 0;
        if( position[0] < (fullTLD.length-4) && fullTLD[position[0]+4] == US ){
            for(int i=0;i<4;i++){
                tag[i] = fullTLD[position[0]+i];
            }
            position[0] += 5;
        }else{
            bRetCode = false;
        }

        if(bRetCode)
        {
            byte[] tldDataLength = new byte[ TLD_TAG_NUMBER_MAX_LENGTH ];
            if( position[0]+4 < fullTLD.length && fullTLD[ position[0]+4 ] == US ){
                for(int i=0;i<4;i++){
                    tldDataLength[i] = fullTLD[ position[0]+i ];
                }
                position[0] += 5;
                String strDataLength = new String(Conversions.byteArr2CharArr(tldDataLength, TLD_TAG_NUMBER_MAX_LENGTH));
                strDataLength = strDataLength.replaceAll("\\u0000","");
                try{
                    dataLength[0] = Integer.parseInt(strDataLength);
                }catch( RuntimeException exTLDLength){

                    bRetCode = false;
                }
            }else{
                bRetCode = false;
            }
        }

        try {
            if (bRetCode && fullTLD[position[0] + dataLength[0]] == RS) {
                for (int i = 0; i < dataLength[0]; i++) {
                    data[i] = fullTLD[position[0] + i];
                }
                position[0] = position[0] + dataLength[0] + 1;
            } else {
                bRetCode = false;
            }
        }catch (ArrayIndexOutOfBoundsException exception){
            bRetCode = false;
        }


        return bRetCode;
    }

    public static byte[] getTLDTag(byte[] tag, byte[] fullTLD) {
        byte[] currentTag = new byte[4] ;
        final int ARR_SIZE = 3072;
        byte[] currentTLDData = new byte[ARR_SIZE];//size do not limited to 1000
        int[] currentDataLength = new int[1];
        currentDataLength[0] = 0;
        int[] currentPos = new int[1];
        currentPos[0] = 0;

        while( getNextTLDTag( fullTLD, currentPos, currentTag, currentTLDData, currentDataLength ) ){
            boolean bOK = true;
            for(int i=0;i<4 && bOK;i++){
                if( tag[i] != currentTag[i]){
                    bOK = false;
                }
            }
            if(bOK){
                //data[0,...,dataLength] - in currentTLDData
                byte[] data = new byte[ currentDataLength[0] ];
                for(int i=0;i<currentDataLength[0];i++){
                    data[i] = currentTLDData[i];
                }
                return data;
            }
        }
        return null;
    }

    public static String getTLDReadable(byte[] tldData){
        String strTLD = new String(Conversions.byteArr2CharArr(tldData, tldData.length));
        byte [] unitSeparator = {US};
        byte [] recordSeparator = {RS};
        try {
            strTLD = strTLD.replaceAll(new String(unitSeparator, "UTF-8"), " ");
            strTLD = strTLD.replaceAll(new String(recordSeparator, "UTF-8"), "\n");
        }catch( UnsupportedEncodingException ex){
            return strTLD;
        }
        return strTLD;
    }

    public static boolean createTldFieldFromReceivedSendData(DFS13SendDataMessage msgSendData, byte[][] tldAsByteArray, String[] tldStrAsType){
        tldStrAsType[0] = "INFO";
        tldAsByteArray[0] = null;
        boolean bRetCode = false;

        DFS13SendDataMessage.SendDataCode code= msgSendData.getSendDataCode();
        byte[] infoField = msgSendData.getDataFieldInSendDataBuffer();
        if( infoField.length > 0 ) {
            switch (code) {
                case TLD_RESPONSE_FROM_ITU_TO_ECR:
                    bRetCode = true;
                    tldAsByteArray[0] = infoField;
                    tldStrAsType[0] = "RESP";
                    break;
                case TLD_TERM_STAT_FROM_ITU_TO_ECR:
                    bRetCode = true;
                    tldAsByteArray[0] = infoField;
                    tldStrAsType[0] = "STATUS";
                    break;

                case REC_DATA_AMOUNTS:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_RECONC_AMOUNTS, infoField, tldAsByteArray);
                    break;
                case REPORTS_DATA_HEADER:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_REPORTS_DATA_HEADER, infoField, tldAsByteArray);
                    break;
                case X_REPORT_DATA_AMOUNTS:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_X_REPORT_AMOUNTS, infoField, tldAsByteArray);
                    break;
                case Z_REPORT_DATA_AMOUNTS:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_Z_REPORT_AMOUNTS, infoField, tldAsByteArray);
                    break;
                case TOPUP_DATA_FROM_ITU_TO_ECR:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_TOPUP_CODE_DATA, infoField, tldAsByteArray);
                    break;
                case INFO_FIELD:
                    bRetCode = true;
                    buildTLDField(TLD_TAG_INFO_FIELD, infoField, tldAsByteArray);
                    break;
                case ENCR_CARD_NUM:
                    tldStrAsType[0] = "RESP";
                    bRetCode = true;
                    buildTLDField(TLD_TAG_ENC_CARD_NO, infoField, tldAsByteArray);
                    break;
                case ENCR_CARD_NUM_AND_ISSUER_ID:
                    tldStrAsType[0] = "RESP";
                    bRetCode = true;
                    buildTLDField(TLD_TAG_ENC_CARD_NO_AND_ISSUER, infoField, tldAsByteArray);
                    break;
                case TLD_TAG_DEF_AUTH_HEADER:
                    tldStrAsType[0] = "INFO";
                    bRetCode = true;
                    buildTLDField(TLD_TAG_DEF_AUTH_DATA, infoField, tldAsByteArray);
                    break;
            }
        }

        return bRetCode;
    }

    public static TLDDataObject parseDFS13SendDataMessage(DFS13SendDataMessage msgSendData){

        byte[][] tldArrayField = {null};
        String [] tldType = {null};

        boolean ret = createTldFieldFromReceivedSendData(msgSendData, tldArrayField, tldType);
        if(ret) {
            return new TLDDataObject(tldArrayField[0], tldType[0]);
        }
        return null;
    }

    // Layout: 4-byte tag, US, 4-digit data length, US, data, RS
    static void buildTLDField(byte[] tldTag, byte[] tldData, byte[][] tldField){
        tldField[0] = null;
        final int TLD_LENGTH_NUMBER = 4;
        if( tldTag.length == TLD_LENGTH_NUMBER ){
            String strLength = Integer.toString(tldData.length);

            char[] tldDataLength  = {'0','0','0','0'};
            for(int i=0;i<strLength.length();i++){
                tldDataLength[TLD_LENGTH_NUMBER-strLength.length()+i] = strLength.toCharArray()[i];
            }
            byte[] tldLengthByte = Conversions.charArr2ByteArr(tldDataLength, TLD_LENGTH_NUMBER);
            tldField[0] = new byte[tldData.length+11];
            System.arraycopy(tldTag, 0, tldField[0], 0, tldTag.length);
            tldField[0][4] = US;
            System.arraycopy(tldLengthByte, 0, tldField[0], 5, TLD_LENGTH_NUMBER);
            tldField[0][9] = US;
            System.arraycopy( tldData, 0, tldField[0], 10, tldData.length);
            tldField[0][tldData.length+10] = RS;
        }else{
            NetsError.getInstance().fatal("TLDType unexp length");
        }
    }

    public static boolean isTerminalReboot(DFS13SendDataMessage msgSendData) {
        TLDDataObject tldDataObject = parseDFS13SendDataMessage(msgSendData);
        if(tldDataObject != null)
        {
            byte[] rebootTldTag = TLDParser.getTLDTag(TLDParser.TLD_TAG_TERMINAL_REBOOT,tldDataObject.getTldField());
            return (rebootTldTag!=null);
        }
        return false;
    }


    public static enType getTldTypeFromString(String tldType) {
        enType tldTypeRet = enType.NOT_SET;
        if("REQ".equals(tldType)){
            tldTypeRet = enType.REQUEST;
        }
        else if("RESP".equals(tldType)){
            tldTypeRet = enType.RESPONSE;
        }
        else if("CMD".equals(tldType)){
            tldTypeRet = enType.COMMAND;
        }
        else if("STATUS".equals(tldType)){
            tldTypeRet = enType.STATUS;
        }
        else if("INFO".equals(tldType)){
            tldTypeRet = enType.INFO;
        }
        return tldTypeRet;
    }
}
