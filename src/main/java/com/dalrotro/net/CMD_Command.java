/*
 * Holds the one-byte main command id that follows the length field in every packet header;
 * readData takes it from the first byte of the given array, and toByteArray writes it back.
 */
package com.dalrotro.net;

import com.dalrotro.util.LEByteArrayInput;
import com.dalrotro.util.LEByteArrayOutput;

public class CMD_Command
{
	public static final int sizeof_CMD_Command = 1;
		
	//命令信息
	public byte 							wMainCmdID;							//主命令码	
	
	public static CMD_Command readData(final byte[] buf)
	{
		LEByteArrayInput lebai = new LEByteArrayInput(buf);
		CMD_Command result = new CMD_Command();
		result.wMainCmdID = lebai.readByte();		
		return result;
	}

	public byte[] toByteArray()
	{
		LEByteArrayOutput lebao = new LEByteArrayOutput();
		lebao.writeByte(wMainCmdID);
		return lebao.toByteArray();
	}
		
};
