package eu.quamera.baxi.util;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import eu.quamera.baxi.protocols.dfs13.DFS13JsonParser;
import eu.quamera.baxi.threadIO.GuiCommand;

import java.util.LinkedList;

public class ECRPrintJsonParser {
    private final static int JSON_ECR_PRINT_COMMA_SIZE = 1;
    private final static String JSON_PRINT_VERSION_NUMBER = "1.0";
    private final static String JSON_ECR_PRINT_MORE_TAG = "\"more\":1";
    private final static int JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE = JSON_ECR_PRINT_MORE_TAG.length();
    private final static int JSON_ECR_PRINT_PLACEHOLDER_SIZE = 36;
    public final static int JSON_ITU_PRINT_MAXIMUM_DATA_TOTAL_LENGTH = 2975;

    //TAG in the print message
    public static final String JSON_TAG_PRINT_MESSAGE = "printmsg";
    private final static String JSON_TAG_PRINT_REQUEST_VERSION = "ver";
    private final static String JSON_TAG_PRINT_REQUEST_TYPE = "type";
    private final static String JSON_TAG_PRINT_REQUEST_ROWS = "rows";

    //Tag for response status
    private final static String JSON_TAG_PRINT_RESPONSE_STATUS = "status";
    private final static String JSON_TAG_PRINT_RESPONSE_STATUS_TEXT = "statustext";

    //TAG for the print text attributes
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_ALIGNMENT = "align";
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_FONT = "font";
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_WIDTH = "W";
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_BLANKLINES = "blank";
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_REVERSE = "reverse";
    private final static String JSON_TAG_PRINT_TEXT_REQUEST_DATA = "data";

    //TAG for the Barcode
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_SYMBOL = "symbol";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_DATA = "data";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_1D_ALIGNMENT = "align";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_1D_TEXT = "value";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_1D_BAR_WIDTH = "w";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_1D_BAR_HEIGHT = "h";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_1D_DIRECTION = "dir";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_2D_SIZE = "size";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_2D_ROTATE = "rotate";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_2D_MODE = "mode";

    //TAG for the bitmap print
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_BITMAP_REVERSE = "reverse";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_BITMAP_X_COORDINATE = "x";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_BITMAP_Y_COORDINATE = "y";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_BITMAP_MORE = "more";
    private final static String JSON_TAG_PRINT_BARCODE_REQUEST_BITMAP_DATA = "data";

    private final static String TAG = "jbaxi_" + ECRPrintJsonParser.class.getSimpleName();

    //json tag sizes
    private final static int JSON_ECR_PRINT_DATA_TAG_SIZE = 9;
    private final static int JSON_ECR_PRINT_TYPE_TAG_SIZE = 11;


    //Splits a print message into chunks that each fit into maximumLength
    public static LinkedList<GuiCommand> renderECRPrintJsonMsg(String fullMsg, int maximumLength){
        int fullMsgSize = fullMsg.length();     //real size of the whole print message
        Log.d(TAG, "This is a large ECR print message and it needs to be splitted into serveral chunks and total length is: " + fullMsgSize);
        JsonObject jsonObject = new JsonParser().parse(fullMsg).getAsJsonObject();
        JsonObject printMsg = jsonObject.getAsJsonObject(JSON_TAG_PRINT_MESSAGE);
        JsonArray rows = printMsg.getAsJsonArray(JSON_TAG_PRINT_REQUEST_ROWS);        //Add the rows into smaller chunks

        JsonArray dataArray = new JsonArray();
        LinkedList<GuiCommand> chunkCommands = new LinkedList<GuiCommand>();
        int rowCount = rows.size();
        // Every chunk budget starts with the fixed header size plus room for the "more" tag and a
        // comma.
        int printMsgLength = JSON_ECR_PRINT_PLACEHOLDER_SIZE + JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE;
        int currentRow;
        for(currentRow = 0; currentRow <rowCount; currentRow++){
            JsonObject aRow = (JsonObject) rows.get(currentRow);
            int aRowLength = aRow.toString().length();      //Real length of the row
            //Check if the row is big enough to be splitted into pieces
            if(aRowLength > (maximumLength - printMsgLength)){
                //We need to create a GuiCmd to save the previous part data
                if(printMsgLength != (JSON_ECR_PRINT_PLACEHOLDER_SIZE + JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE)){
                    JsonObject jsonObj = addJsonPrintMsgHeader(dataArray, true);
                    chunkCommands.add(DFS13JsonParser.buildGuiCmdSendDataFromJson(jsonObj.toString()));
                    //Create new JSON array and reset the current length
                    dataArray = new JsonArray();
                    printMsgLength = JSON_ECR_PRINT_PLACEHOLDER_SIZE + JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE;
                }
                // Checked again after the flush, because an empty chunk may hold the row whole.
                if(aRowLength > (maximumLength - printMsgLength)){
                    //The current row is too large, we need to split it
                    if(!aRow.has(JSON_TAG_PRINT_TEXT_REQUEST_DATA))     //only splitable to the json object which has data
                        return null;
                    JsonArray dataRow = splitJsonPrintMsg(aRow, maximumLength);
                    if( dataRow == null || dataRow.size() <= 0){
                        return null;
                    }
                    int splitRowCount = 0;
                    // Each fragment goes out as its own command; only the final fragment of the
                    // final row gets more=0.
                    for (JsonElement splitRow: dataRow) {
                        splitRowCount++;
                        dataArray.add(splitRow);        //splitted data always has a smaller size
                        JsonObject jsonObj;
                        //check if it is last splitted fragment
                        if((currentRow != (rowCount -1)) || (splitRowCount != dataRow.size()) )
                            jsonObj = addJsonPrintMsgHeader(dataArray, true);
                        else
                            jsonObj = addJsonPrintMsgHeader(dataArray, false);

                        chunkCommands.add(DFS13JsonParser.buildGuiCmdSendDataFromJson(jsonObj.toString()));
                        dataArray = new JsonArray();
                        Log.d(TAG, "This part length is: "+ jsonObj.toString().length() );
                    }
                }
                else{
                    dataArray.add(aRow);
                    printMsgLength += (aRowLength + JSON_ECR_PRINT_COMMA_SIZE);
                    if(currentRow == (rowCount -1)){   //this means it is last row, it is time to build a cmd
                        JsonObject jsonObj = addJsonPrintMsgHeader(dataArray, false);
                        chunkCommands.add(DFS13JsonParser.buildGuiCmdSendDataFromJson(jsonObj.toString()));
                        //Create new JSON array and reset the current length
                        dataArray = new JsonArray();
                        printMsgLength = JSON_ECR_PRINT_PLACEHOLDER_SIZE + JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE;
                        Log.d(TAG, "Num "+ currentRow + "has been added as a new message, offset: "+printMsgLength+", item length: "+aRowLength);
                    }else{
                        Log.d(TAG, "Num "+ currentRow + "has been added and continue to add more items, offset: "+printMsgLength+", item length: "+aRowLength);
                    }
                }
            }else{
                dataArray.add(aRow);
                Log.d(TAG, "Num "+ currentRow + "has been added, offset: "+printMsgLength+", small item length: "+aRowLength);
                if(currentRow == (rowCount -1)){   //this means it is last row, it is time to build a cmd
                    // The last row needs no trailing comma, so only its length is added.
                    printMsgLength += (aRowLength);
                    JsonObject jsonObj = addJsonPrintMsgHeader(dataArray, false);
                    chunkCommands.add(DFS13JsonParser.buildGuiCmdSendDataFromJson(jsonObj.toString()));
                    //Create new JSON array and reset the current length
                    dataArray = new JsonArray();
                    Log.d(TAG, "This is last part and length is: "+ jsonObj.toString().length() );
                }else{
                    printMsgLength += (aRowLength + JSON_ECR_PRINT_COMMA_SIZE);
                }
            }
        }
        return chunkCommands;
    }

    /**
     * Wraps rows as {"printmsg":{"ver":"1.0","more":0|1,"rows":[...]}}.
     */
    private static JsonObject addJsonPrintMsgHeader(JsonArray rows, boolean more){
        JsonObject object = new JsonObject();
        object.addProperty(JSON_TAG_PRINT_REQUEST_VERSION, JSON_PRINT_VERSION_NUMBER);
        object.addProperty("more",more ? 1 : 0);
        object.add(JSON_TAG_PRINT_REQUEST_ROWS,rows);
        JsonObject jsonChunk = new JsonObject();
        jsonChunk.add(JSON_TAG_PRINT_MESSAGE, object);
        return jsonChunk;
    }


    /**
     * Splits one row's data string into fragments; the first keeps all original attributes, the
     * rest carry only type, data and possibly "more".
     */
    private static JsonArray splitJsonPrintMsg(JsonObject aRow, int maximumLength){

        //Prepare String header
        JsonObject rowWithoutData = new JsonParser().parse(aRow.toString()).getAsJsonObject();
        rowWithoutData.remove(JSON_TAG_PRINT_TEXT_REQUEST_DATA);
        int rowWithoutDataSize = rowWithoutData.toString().length();        //row without data size

        // Both data and type are needed to build the later fragments.
        if(!aRow.has(JSON_TAG_PRINT_TEXT_REQUEST_DATA) || !aRow.has(JSON_TAG_PRINT_REQUEST_TYPE)){
            return null;
        }
        String aDataString = aRow.get(JSON_TAG_PRINT_TEXT_REQUEST_DATA).getAsString();
        int aDataLength = aDataString.length();
        String typeString = aRow.get(JSON_TAG_PRINT_REQUEST_TYPE).getAsString();
        int typeLength = typeString.length();

        //The first fragment keeps all the attributes of the original row; its chunk carries the "more" tag too
        int availableLength = maximumLength - JSON_ECR_PRINT_PLACEHOLDER_SIZE - JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE - JSON_ECR_PRINT_COMMA_SIZE - JSON_ECR_PRINT_DATA_TAG_SIZE - JSON_ECR_PRINT_COMMA_SIZE;
        if(aDataLength > 0){
            // A non-empty data string always marks the first fragment with more=1, even if it ends
            // up holding all the data.
            rowWithoutData.addProperty("more", 1);
            availableLength -= JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE;
        }
        // Data room in the first fragment is the budget minus its other attributes; e.g.
        // maximumLength 2975 leaves 2975-36-9-9-1-8-1=2911, minus the attribute size.
        int offset = fittingLength(aDataString, 0, availableLength - rowWithoutDataSize);
        if(aDataLength <= offset){
            offset = aDataLength;
        }
        JsonArray splitedArray = new JsonArray();
        rowWithoutData.addProperty(JSON_TAG_PRINT_TEXT_REQUEST_DATA, aDataString.substring(0, offset));
        splitedArray.add(rowWithoutData);

        //The following fragments only carry the type and the data
        int nextOffset;
        for(; offset < aDataLength; offset = nextOffset){
            JsonObject splitRow = new JsonObject();
            // Later fragments spend the budget on the chunk's "more" tag, the type tag and type
            // value; with maximumLength 2975 and type "text" that is 2975-36-9-9-1-11-4=2905
            // characters.
            int chunkLength = maximumLength - JSON_ECR_PRINT_PLACEHOLDER_SIZE - JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE - JSON_ECR_PRINT_COMMA_SIZE - JSON_ECR_PRINT_DATA_TAG_SIZE - JSON_ECR_PRINT_COMMA_SIZE;
            splitRow.addProperty(JSON_TAG_PRINT_REQUEST_TYPE, typeString);
            chunkLength -= (JSON_ECR_PRINT_TYPE_TAG_SIZE + typeLength);
            chunkLength = fittingLength(aDataString, offset, chunkLength);
            int remainingLength = aDataLength - offset;
            if(remainingLength <= chunkLength){
                chunkLength = remainingLength;
            }
            // The "more" tag is added only when data remains after this fragment, and its size
            // then comes out of this fragment's data (each character takes at least one).
            if(remainingLength > chunkLength){
                splitRow.addProperty("more", 1);
                chunkLength -= JSON_ECR_PRINT_APPEND_MORE_TAG_SIZE + JSON_ECR_PRINT_COMMA_SIZE;
            }
            nextOffset = chunkLength + offset;
            splitRow.addProperty(JSON_TAG_PRINT_TEXT_REQUEST_DATA, aDataString.substring(offset, nextOffset));
            splitedArray.add(splitRow);
        }
        return splitedArray;
    }

    /**
     * The number of characters of data from start whose text, as JSON writes it (quotes,
     * backslashes and control characters escaped), fits into length characters.
     */
    private static int fittingLength(String data, int start, int length){
        int end = start;
        for(int used = 0; end < data.length(); end++){
            used += new JsonPrimitive(data.substring(end, end + 1)).toString().length() - 2;
            if(used > length)
                break;
        }
        return end - start;
    }
}
