/*
 * Turns a GUI command's fixed-position bib data string and amount into the outgoing BIB frame
 * bytes. getByteArray reads the subtype from the first bib data character. The get helpers slice
 * the fixed-width fields into instance fields. getByteArray then sizes an array for that subtype
 * and copies the fields into it in order. The helpers must run before the copying, because the
 * copy steps read only the fields they set. Those fields live on the object, so a subtype that
 * doesn't refresh a field leaves its earlier value in place.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13BibTransaction extends DFS13Message {

	/**
	 * Widths of the fixed slices cut from the bib data by the get helpers. INFO_6_LEN also sizes
	 * the optional proc code block that several subtypes append, adding six bytes to the frame.
	 */
	private final static int INFO_1_LEN = 11;
	private final static int INFO_2_LEN = 11;
	private final static int INFO_3_LEN = 11;
	private final static int INFO_4_LEN = 25;
	private final static int INFO_5_LEN = 4;
	private final static int INFO_6_LEN = 6;
	
	/**
	 * Fields filled by the get helpers from the bib data and read by getByteArray. Each helper
	 * falls back to an empty string when the bib data is too short for its slice.
	 */
	private String info1 = null;
	private String info2 = null;
	private String info3 = null;
	private String info5 = null;
	private String info6 = null;
	private String kid = null;
	private String operID = null;
	
	/**
	 * Only records the GUI command and the BIB command byte. The frame itself is built by
	 * getByteArray from the command's bib data and amount.
	 */
	public DFS13BibTransaction(GuiCommand cmd) {
		super(Message.Type.DFS_13_FRAME);
		
		_GuiCmd = cmd;
		_cmd = DFS13Message.Cmd.BIB;
		
	
	}
	
	/**
	 * Each built frame starts with an eight-byte header: the BIB command byte, the subtype byte
	 * and the six-character oper ID. Every subtype except '5' then adds the 11-digit amount. Each
	 * case refreshes the fields it needs, sizes b from fixed widths, then copies the fields in
	 * order through the write cursor tmp. The hard-coded sizes match only when every field has its
	 * full width.
	 */
	public byte[] getByteArray() {
		byte[] b = null;
		
		/* Header */
		getOperID();
		
		// procCodeCount becomes 1 only when a subtype finds a real proc code, adding INFO_6_LEN
		// bytes to the size. oneChar trims trailing characters from fields that are sent shorter
		// than they are read.
		int procCodeCount = 0;
		int tmp = 0;
		int oneChar = 1;
		
		/* Check data string */
		char dataType = _GuiCmd.getBibData().charAt(0);
		
		// An empty bib data string makes charAt(0) throw before any case runs. An unrecognised
		// subtype falls through to default, and the method returns null.
		switch(dataType){
		
		/* 1, Received Invoice */
		case '1':
			/* Length depending on info 6 */
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info3 */
			getInfo3(29);
			/* info5 */
			getInfo5(40);
			/* info6 */
			getInfo6(44);
			
			// A proc code counts only if info6 is non-null, non-empty and not six spaces. Bib data
			// too short for the slice leaves info6 empty, so the frame is sent without a proc
			// code.
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
			}
			
			// Size trace for subtype '1': header 8 + amount 11 + info1 11 + info2 10 + info3 10 +
			// info5 4 + separator 1 = 55, or 61 with the six-byte proc code.
			b = new byte[55 + (INFO_6_LEN*procCodeCount)];
			b[tmp++] = _cmd;
			b[tmp++] = 0x31;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			// Copying at tmp++ and then adding length - 1 advances the cursor by exactly the field
			// length. For example, the oper ID copied at index 2 fills indexes 2..7 and leaves tmp
			// at 8, where the amount starts.
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountS1 = new String(getAmountString(_GuiCmd.getBibAmount()).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			System.arraycopy(Conversions.charArr2ByteArr(amountS1.toCharArray(), amountS1.length()), 0, b, tmp++, amountS1.length());
			tmp += amountS1.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
			tmp += info1.length() - 1;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - oneChar), 0, b, tmp, info2.length() - oneChar);
			tmp += info2.length() - oneChar;
			
			/* info3, invoice no, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - oneChar), 0, b, tmp, info3.length() - oneChar);
			tmp += info3.length() - oneChar;
			
			/* info5, H1H2, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, b, tmp++, info5.length());
			tmp += info5.length() - 1;
			// A 0x1C (ASCII FS) byte closes the fixed part, and the optional proc code follows it.
			b[tmp++] = 0x1C;
			
			/* info6, Proc code, ISO 5815 */
			if(procCodeCount == 1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
				tmp += info6.length() - 1;
			}
			
			break;
			
		/* 2, Sent Invoice */
		case '2':
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info3 */
			getInfo3(29);
			
			/* Amount, ISO 8859-1 */
			String amountS2 = new String(_GuiCmd.getBibData().substring(40, 46).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
			/* Currency code, ISO 8859-1 */
			String currencyCode = new String(_GuiCmd.getBibData().substring(46, 52).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
			/* info5 */
			getInfo5(65);
			/* info6 */
			getInfo6(69);
			
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1; 
			}
			
			// The second amount and currency code above are the raw bib data slices 40..46 and
			// 46..52, read without the empty-string fallback, so shorter bib data throws. Size
			// trace: 8 + 11 + info1 10 + info2 10 + info3 11 + second amount 6 + currency 6 +
			// info5 4 = 66, plus 6 with a proc code. This subtype writes no separator byte.
			b = new byte[66 + (INFO_6_LEN*procCodeCount)];
			b[tmp++] = _cmd;
			b[tmp++] = 0x32;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 , Amount */
			String amountS = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS.toCharArray(), amountS.length()), 0, b, tmp++, amountS.length());
			tmp += amountS.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp, info1.length() - 1);
			tmp += info1.length() - 1;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, b, tmp, info2.length() - oneChar);
			tmp += info2.length() - oneChar;
			
			/* info3, invoice no, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length()), 0, b, tmp++, info3.length());
			tmp += info3.length() - oneChar;
			
			/* amount */
			System.arraycopy(Conversions.charArr2ByteArr(amountS2.toCharArray(), amountS2.length()), 0, b, tmp++, amountS2.length());
			tmp += amountS2.length() - oneChar;
			
			/* currency code */
			System.arraycopy(Conversions.charArr2ByteArr(currencyCode.toCharArray(), currencyCode.length()), 0, b, tmp++, currencyCode.length());
			tmp += currencyCode.length() - oneChar;
			
			/* info5, H1H2, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, b, tmp++, info5.length());
			tmp += info5.length() - oneChar;

			/* info6, Proc code, ISO 5815 */
			if(procCodeCount == 1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
				tmp += info6.length() - oneChar;
			}
			
			break;
			
		/* 3, Paper Bankgirot Account */
		case '3':			
	
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info6 */
			getInfo6(29);
			
			// An info1 of eleven spaces counts as absent and drops the 11-byte info1 block. The
			// size is therefore one of 31, 37, 42 or 48: 8 + 11 + info2 11 + separator 1 = 31,
			// plus 11 for info1 and 6 for a proc code.
			boolean info1Blank =  "           ".equals(info1);
					
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
				
				if(info1Blank){
					b = new byte[37];
				} else {
					b = new byte[48];
				}

			} else {
				/* No Proc Code */
				if(info1Blank){
					b = new byte[31];
				} else {
					b = new byte[42];
				}
			}
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x33;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountS3 = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS3.toCharArray(), amountS3.length()), 0, b, tmp++, amountS3.length());
			tmp += amountS3.length() - 1;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, b, tmp++, info2.length());
			tmp += info2.length() - oneChar;
			
			if(info1Blank){
						
				if(procCodeCount == 1){
					b[tmp++] = 0x1C;
					System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
					tmp += info6.length() - oneChar;
				} else {
					// With no info1 and no proc code, the separator is the last byte (index 30 of
					// 31), so the cursor isn't advanced.
					b[tmp] = 0x1C;
				}
				
			} else {
				/* info1, ISO 5815 */
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
				tmp += info1.length() - oneChar;
				b[tmp++] = 0x1C;
				
				/* info6, Proc code, ISO 5815 */
				if(procCodeCount == 1){
					System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
					tmp += info6.length() - oneChar;
				}
			}
			
			break;
			
		/* 4, Paper Postgirot or bank account */	
		case '4':
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info6 */
			getInfo6(29);
					
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
				b = new byte[37];
			} else {
				/* No Proc Code */
				b = new byte[31];
			}
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x34;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			
			/* Amount, ISO 8859-1 */
			String amountS4 = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS4.toCharArray(), amountS4.length()), 0, b, tmp++, amountS4.length());
			// One transfer-type byte follows the amount. Only an info1 of eleven zeros gives 0x31
			// ('1'); a blank or any other info1 gives 0x30 ('0'). Size is 8 + 11 + 1 + info2 11 =
			// 31, or 37 with a proc code, and unlike subtype '3' no separator is written.
			tmp += amountS4.length() - 1;
			
			/* Type of transfer */			
			if("           ".equals(info1)){

				/* bank */
				b[tmp] = 0x30;				
				
			} else if("00000000000".equals(info1)){

				/* invalid bank number */		
				b[tmp] = 0x31;
				
			} else {
				
				/* postgirot */
				b[tmp] = 0x30;
				
			}			
			tmp++;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, b, tmp++, info2.length());
			tmp += info2.length() - oneChar;
			
			/* info6, Proc code, ISO 5815 */
			if(procCodeCount == 1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
				tmp += info6.length() - oneChar;
			}
			
			break;
			
		/* 5, ICA ID Request */
		case '5':
			/* Length depending on info1 */
	
			/* info1 */
			getInfo1();
			
			// Subtype '5' carries no amount. It sends just the eight-byte header, plus the
			// 11-character info1 when info1 is not all spaces, giving 8 or 19 bytes.
			boolean noInfo1 = "           ".equals(info1);
			
			if(noInfo1){
				b = new byte[8];
			} else {
				b = new byte[19];
			}
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x35;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			if(!noInfo1){
				/* info1, ISO 5815 */
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
				tmp += info1.length() - 1;
			}
			
			break;
			
		/* 7, Received Invoice with KID from DFS RX 5 */
		case '7':
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info3 */
			getInfo3(29);
			/* kid */
			kid = _GuiCmd.getBibData().substring(40, 65);
			/* info5 */
			getInfo5(65);
			
			// kid is the 25-character slice 40..65 of the bib data, read without the helpers'
			// fallback, so bib data shorter than 65 characters throws. Size trace: 8 + 11 + info1
			// 11 + info2 10 + info3 10 + info5 4 + kid 25 + separator 1 = 80, with no proc code
			// option.
			b = new byte[80];
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x37;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountS7 = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS7.toCharArray(), amountS7.length()), 0, b, tmp++, amountS7.length());
			tmp += amountS7.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
			tmp += info1.length() - 1;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - oneChar), 0, b, tmp, info2.length() - oneChar);
			tmp += info2.length() - oneChar;
			
			/* info3, invoice no, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - oneChar), 0, b, tmp, info3.length() - oneChar);
			tmp += info3.length() - oneChar;
			
			/* info5, H1H2, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, b, tmp++, info5.length());
			tmp += info5.length() - 1;
			
			/* kid, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(kid.toCharArray(), kid.length()), 0, b, tmp++, kid.length());
			tmp += kid.length() - oneChar;
			
			b[tmp] = 0x1C;
		
			break;
			
		/* 8, Purchase request using DFS card or RFID with KID from DFS RX 5 */
		case '8':
			/* Length depending on info6 */
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info3 */
			getInfo3(29);
			/* info5 */
			getInfo5(40);
			/* info6 */
			getInfo6(44);
			
			// Subtype '8' reads the same slices as '1' but sends info5 before info2, sends only
			// the first 8 info3 characters, and writes no separator. Size is 8 + 11 + 11 + 4 + 10
			// + 8 = 52, or 58 with a proc code.
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
				b = new byte[52 + (INFO_6_LEN*procCodeCount)];
			} else {
				/* No proc code */
				b = new byte[52];
			}
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x38;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountS8 = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS8.toCharArray(), amountS8.length()), 0, b, tmp++, amountS8.length());
			tmp += amountS8.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
			tmp += info1.length() - oneChar;
			
			/* info5, H1H2, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, b, tmp++, info5.length());
			tmp += info5.length() - oneChar;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - oneChar), 0, b, tmp, info2.length() - oneChar);
			tmp += info2.length() - oneChar;
			
			/* info3, invoice no, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() - (oneChar*3)), 0, b, tmp, info3.length() - (oneChar*3));
			tmp += info3.length() - (oneChar*3);
						
			/* info6, Proc code, ISO 5815 */
			if(procCodeCount == 1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
				tmp += info6.length() - oneChar;
			}
			
			break;
	
		/* 9, Paper Bankgirot Account Administration Fee Request */
		case '9':			
	
			/* info1 */
			getInfo1();

			// The frame is the header, the amount and the first nine info1 characters: 8 + 11 + 9
			// = 28, so the info1 bytes fill indexes 19..27.
			b = new byte[28];
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x39;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountS9 = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountS9.toCharArray(), amountS9.length()), 0, b, tmp++, amountS9.length());
			tmp += amountS9.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length() - (oneChar*2)), 0, b, tmp++, info1.length() - (oneChar*2));
			tmp += info1.length() - (oneChar*2);
			
			break;
			
		/* @, info1, info5 and info2 */
		case '@':
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info5 */
			getInfo5(29);
			
			// Subtype '@' reads info5 at 29, right after info2. After the amount it sends info1,
			// info5 and the first 10 info2 characters: 8 + 11 + 11 + 4 + 10 = 44.
			b = new byte[44];
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x40;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount */
			String amountAt = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountAt.toCharArray(), amountAt.length()), 0, b, tmp++, amountAt.length());
			tmp += amountAt.length() - 1;
			
			/* info1 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
			tmp += info1.length() - 1;
			
			/* info5 */
			System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, b, tmp++, info5.length());
			tmp += info5.length() - 1;
			
			/* info2, without its last character */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length() - 1), 0, b, tmp, info2.length() - 1);
			tmp += info2.length() - 1;
			
			break;
			
		/* 0xA, Paper Bankgirot Account Customer Characteristics Request */
		case 'A':
			// Subtype 'A' sends only the header and the amount (8 + 11 = 19), so no info field is
			// refreshed.
			b = new byte[19];
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x41;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0 */
			/* Amount, ISO 8859-1 */
			String amountA = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountA.toCharArray(), amountA.length()), 0, b, tmp++, amountA.length());
			tmp += amountA.length() - 1;
			
			break;
			
		/* Received Invoice Without Valid VAT (B) and Without VAT (C) */
		case 'B':
		// 'B' and 'C' share one layout and differ only in the subtype byte, which is the raw first
		// bib data character. Size is 8 + 11 + info1 11 = 30, plus 6 when info6 at 69..75 holds a
		// proc code.
		case 'C':
			/* Length depending on info6, no VAT or Without Valid VAT */

			/* info1 */
			getInfo1();
			/* info6 */
			getInfo6(69);
			
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
				b = new byte[30 + (INFO_6_LEN*procCodeCount)];
			} else {
				/* No proc code */
				b = new byte[30];
			}
			
			b[tmp++] = _cmd;
			b[tmp++] = (byte) _GuiCmd.getBibData().charAt(0);

			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* Amount, ISO 8859-1 */
			String amountStringWAO = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountStringWAO.toCharArray(), amountStringWAO.length()), 0, b, tmp++, amountStringWAO.length());
			tmp += amountStringWAO.length() - 1;
			
			/* info1, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
			tmp += info1.length() - 1;
						
			/* info6, Proc code, ISO 5815 */
			if(procCodeCount == 1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
				tmp += info6.length() - oneChar;
			}
			
			break;
			
		/* 0xD, Paper Bankgirot Account or Purchase Without Customer Characteristics Request */
		case 'D':
			/* Length depending on info1 */
			
			/* info1 */
			getInfo1();
			/* info2 */
			getInfo2();
			/* info6 */
			getInfo6(29);
			
			// Subtype 'D' uses the same sizes and layout as subtype '3' and differs only in its
			// subtype byte, 0x44 ('D').
			info1Blank = "           ".equals(info1);
					
			if(info6 != null && !info6.isEmpty() && !"      ".equals(info6)){
				procCodeCount = 1;
				
				if(info1Blank){
					b = new byte[37];
				} else {
					b = new byte[48];
				}
				
			} else {
				/* No Proc Code */
				if(info1Blank){
					b = new byte[31];
				} else {
					b = new byte[42];
				}

			}
			
			b[tmp++] = _cmd;
			b[tmp++] = 0x44;
						
			/* Header, Oper ID */
			System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, b, tmp++, operID.length());
			tmp += operID.length() - 1;
			
			/* info0, Amount, ISO 8859-1 */
			String amountSD = getAmountString(_GuiCmd.getBibAmount());
			System.arraycopy(Conversions.charArr2ByteArr(amountSD.toCharArray(), amountSD.length()), 0, b, tmp++, amountSD.length());
			tmp += amountSD.length() - 1;
			
			/* info2, filler, ISO 5815 */
			System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, b, tmp++, info2.length());
			tmp += info2.length() - oneChar;
			
			if(info1Blank){
						
				if(procCodeCount == 1){
					b[tmp++] = 0x1C;
					System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
					tmp += info6.length() - oneChar;
				} else {
					b[tmp] = 0x1C;
				}
				
			} else {

				/* info1, ISO 5815 */
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, b, tmp++, info1.length());
				tmp += info1.length() - oneChar;
				b[tmp++] = 0x1C;
				
				/* info6, Proc code, ISO 5815 */
				if(procCodeCount == 1){
					System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, b, tmp++, info6.length());
					tmp += info6.length() - oneChar;
				}
				
			}
			
			break;
			
		default:
			break;
		}
		
		// b is still null when the subtype matched no case.
		return b;
		
	}
			
	/**
	 * Reads the six-character oper ID at bib data indexes 1..7. Bib data shorter than 7 characters
	 * leaves it empty instead of throwing.
	 */
	private void getOperID() {
		
		try {		
			/* Oper ID, ISO 8859-1 */
			operID = new String(_GuiCmd.getBibData().substring(1, 7).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
		} catch(StringIndexOutOfBoundsException e) {
			operID = "";
		}
	}
	
	/**
	 * Renders the amount as exactly 11 characters by left-padding its decimal form with zeros:
	 * 1234 gives 7 zeros plus "1234" = "00000001234". An int prints at most 11 characters
	 * including a minus sign, so len never goes negative. A negative value keeps its sign after
	 * the zeros, so -5 gives "000000000-5".
	 */
	private String getAmountString(int i) {
		
		/* Amount, ASCII */
		int len = 11 - Integer.toString(i).length();
		
		char c[] = new char[len];
		
		for (int j = 0; j < len; j++) {
			c[j] = '0';
		}
		
		return new String(c) + String.valueOf(i);
	}
	
	/**
	 * info1 and info2 sit at the same bib data offsets for every subtype, 7..18 and 18..29. The
	 * ISO-8859-1 encode/decode round trip replaces any character outside that charset with '?'.
	 */
	private void getInfo1() {
		
		try {
			/* info1, ISO 8859-1 */
			info1 = new String(_GuiCmd.getBibData().substring(7, 7 + INFO_1_LEN).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
		} catch(StringIndexOutOfBoundsException e) {
			info1 = "";
		}
	}
	
	private void getInfo2() {
	
		try {
			/* info2, ISO 8859-1 */
			info2 = new String(_GuiCmd.getBibData().substring(18, 18 + INFO_2_LEN).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
		} catch(StringIndexOutOfBoundsException e) {
			info2 = "";
		}
	}
	
	/**
	 * info3, info5 and info6 take their start offset from the caller because it varies by subtype.
	 * For example, info6 starts at 44 for '1' and '8', at 69 for '2', 'B' and 'C', and at 29 for
	 * '3', '4' and 'D'.
	 */
	private void getInfo3(int i) {
	
		try {
			/* info3, ISO 8859-1 */
			info3 = new String(_GuiCmd.getBibData().substring(i, i + INFO_3_LEN).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
		} catch(StringIndexOutOfBoundsException e) {
			info3 = "";
		}
	}
	
	private void getInfo5(int i) {
		
		try {
			/* info5, ISO 8859-1 */
			info5 = new String(_GuiCmd.getBibData().substring(i, i + INFO_5_LEN).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
		} catch(StringIndexOutOfBoundsException e) {
			info5 = "";
		}
	}
	
	private void getInfo6(int i) {
		
		try {
			/* info6, ISO 8859-1 */
			info6 = new String(_GuiCmd.getBibData().substring(i, i +INFO_6_LEN).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));
			
		} catch(StringIndexOutOfBoundsException e) {
			info6 = "";
		}
	}
	
}
