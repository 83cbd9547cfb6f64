/*
 * Builds a transfer-amount frame from a GuiCommand when getByteArray is called; the constructor
 * only stores the command. The frame has a fixed part followed by the command data and up to four
 * optional fields. The fixed part is a command byte, twenty 0x30 bytes, the operator ID, type
 * bytes and three 11-character amount fields. Separators are added cumulatively: a later optional
 * field forces separators for every earlier slot, so each field keeps its position even when
 * earlier fields are empty.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * TA packet class. Converts GUI-command to TA packet.
 */
public class DFS13TransferAmountMessage extends DFS13Message
{
	public DFS13TransferAmountMessage(GuiCommand cmd)
	{
		super(Message.Type.DFS_13_FRAME);
		_GuiCmd = cmd;
		_cmd = DFS13Message.Cmd.TRANSFER_AMOUNT;
	}


    @Override
    public byte[] getByteArray()
	{
		// 62 is the 58 bytes of fixed fields plus 4 for the operator ID, so the layout fits an
		// operator ID of exactly 4 characters.
		int len = 62;
		if (_GuiCmd.getData() != null)
			len += _GuiCmd.getData().length();
		boolean sep0 = false;
		boolean sep1 = false;
		boolean sep2 = false;
		boolean sep3 = false;
		if (_GuiCmd.getArticleDetails() != null && _GuiCmd.getArticleDetails().length() > 0)
		{
			len += _GuiCmd.getArticleDetails().length(); 
			sep0 = true;
		}
		if (_GuiCmd.getPaymentConditionCode() != null && _GuiCmd.getPaymentConditionCode().length() > 0)
		{
			len += 3; 
			sep0 = true;
			sep1 = true;
		}
		if (_GuiCmd.getAuthCode() != null && _GuiCmd.getAuthCode().length() > 0)
		{
			len += _GuiCmd.getAuthCode().length(); 
			sep0 = true;
			sep1 = true;
			sep2 = true;
		}
		if (_GuiCmd.getOptionalData() != null && _GuiCmd.getOptionalData().length() > 0)
		{
			len += _GuiCmd.getOptionalData().length(); 
			sep0 = true;
			sep1 = true;
			sep2 = true;
			sep3 = true;
		}
		// Each separator present adds one byte, four at most.
		if (sep0)
			len ++;
		if (sep1)
			len ++;
		if (sep2)
			len ++;
		if (sep3)
			len ++;
		
		
    	byte[] b = new byte[len];

		b[0] = _cmd;
		// Bytes 1 to 20 are all set to 0x30.
		b[1] = 0x30;
		b[2] = 0x30;
		b[3] = 0x30;
		b[4] = 0x30;
		b[5] = 0x30;
		b[6] = 0x30;
		b[7] = 0x30;
		b[8] = 0x30;
		b[9] = 0x30;
		b[10] = 0x30;
		b[11] = 0x30;
		b[12] = 0x30;
		b[13] = 0x30;
		b[14] = 0x30;
		b[15] = 0x30;
		b[16] = 0x30;
		b[17] = 0x30;
		b[18] = 0x30;
		b[19] = 0x30;
		b[20] = 0x30;
		
		// The operator ID starts at index 21, and its length decides where every later field
		// lands.
		System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getOperID().toCharArray(), _GuiCmd.getOperID().length()), 0, b, 21, _GuiCmd.getOperID().length());
		int operIdLen = _GuiCmd.getOperID().length();
		// One 0x30 byte follows the ID, then type1, and pos skips both, so a 4-character ID puts
		// the first amount at index 27.
		b[21 + operIdLen] = 0x30;
		int pos = operIdLen + 23;
		b[operIdLen + 22] = (byte)_GuiCmd.getType1();
		
		String amount1 = getAmountString(_GuiCmd.getAmount1());
		System.arraycopy(Conversions.charArr2ByteArr(amount1.toCharArray(), amount1.length()), 0, b, pos, amount1.length());
		pos += amount1.length();
		b[pos] = (byte)_GuiCmd.getType2();
		pos ++;
		
		// Amount fields not in use are filled with 11 spaces
		String amount3 = "           ";
		String amount2;
		// The second amount is written only when type1 is 0x33; otherwise its slot holds 11
		// spaces.
		if (_GuiCmd.getType1() == 0x33)
			amount2 = getAmountString(_GuiCmd.getAmount2());
		else
			amount2 = "           ";
		System.arraycopy(Conversions.charArr2ByteArr(amount2.toCharArray(), amount2.length()), 0, b, pos, amount2.length());
		pos += amount2.length();
		b[pos] = (byte)_GuiCmd.getType3();
		pos ++;
		
		// The third amount is written unless type3 is 0x30.
		if (_GuiCmd.getType3() != 0x30)
			amount3 = getAmountString(_GuiCmd.getAmount3());
		System.arraycopy(Conversions.charArr2ByteArr(amount3.toCharArray(), amount3.length()), 0, b, pos, amount3.length());
		pos += amount3.length();
	
		// concatenate remaining fields
	
		if (_GuiCmd.getData() != null)
		{
			// Data goes straight after the third amount with no separator in front; its length was
			// counted in len above.
			System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getData().toCharArray(), _GuiCmd.getData().length()), 0, b, pos, _GuiCmd.getData().length());
			pos += _GuiCmd.getData().length();
		}
		// This separator is written whenever any optional field is present, even if the article
		// details themselves are empty.
		if (sep0) 
		{
			b[pos] = 28; // field separator
			pos ++;
		}
		if (_GuiCmd.getArticleDetails() != null && _GuiCmd.getArticleDetails().length() > 0)
		{
			System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getArticleDetails().toCharArray(), _GuiCmd.getArticleDetails().length()), 0, b, pos, _GuiCmd.getArticleDetails().length());
			pos += _GuiCmd.getArticleDetails().length();
		}
		
		if (sep1) 
		{
			b[pos] = 28;
			pos ++;
		}
		if (_GuiCmd.getPaymentConditionCode() != null && _GuiCmd.getPaymentConditionCode().length() > 0)
		{
			// Space-pads the payment condition code to exactly 3 characters, so "7" becomes "7  ";
			// a code longer than 3 characters throws ArrayIndexOutOfBoundsException.
			char[] c = new char[3];
			c[0] = ' ';
			c[1] = ' ';
			c[2] = ' ';
			for (int i=0; i < _GuiCmd.getPaymentConditionCode().length(); i++)
			{
				c[i] = _GuiCmd.getPaymentConditionCode().charAt(i);
			}
					
			System.arraycopy(Conversions.charArr2ByteArr(c, 3), 0, b, pos, 3);
			pos += 3;
		}

		if (sep2) 
		{
			b[pos] = 28;
			pos ++;
		}
		if (_GuiCmd.getAuthCode() != null && _GuiCmd.getAuthCode().length() > 0)
		{
			System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getAuthCode().toCharArray(), _GuiCmd.getAuthCode().length()), 0, b, pos, _GuiCmd.getAuthCode().length());
			pos += _GuiCmd.getAuthCode().length();
		}

		if (sep3) 
		{
			b[pos] = 28;
			pos ++;
		}
		if (_GuiCmd.getOptionalData() != null && _GuiCmd.getOptionalData().length() > 0)
		{
			System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getOptionalData().toCharArray(), _GuiCmd.getOptionalData().length()), 0, b, pos, _GuiCmd.getOptionalData().length());
			pos += _GuiCmd.getOptionalData().length();		
		}
	
		return b;
	}

	/**
	 * 12345 becomes "00000012345", and a negative amount keeps its sign after the zeros, so -5
	 * gives "000000000-5". A value whose text exceeds 11 characters gives a negative pad length
	 * and a NegativeArraySizeException.
	 */
	private String getAmountString(int amount)
	{
		// Left-pad the amount with zeros to 11 characters
		int padLen = 11 - ("" + amount).length();
		char[] zeros = new char[padLen];
		for (int i = 0; i < padLen; i++)
		{
			zeros[i] = '0';
		}
		return new String(zeros) + amount;
	}

}
