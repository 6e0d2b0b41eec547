/*
 * Packet header: a CMD_Info length field (an int, 4 bytes) followed by a CMD_Command byte, 5 bytes
 * in all. readData parses a header from the start of an array, reading the int then the byte and
 * ignoring anything after, and toByteArray writes the same two parts in the same order.
 * ClientSocket uses both to frame outgoing packets and to split the incoming stream.
 */
package com.dalrotro.net;

import com.dalrotro.util.LEByteArrayInput;
import com.dalrotro.util.LEByteArrayOutput;

public class CMD_Head
{
	public static final int sizeof_CMD_Head = CMD_Info.sizeof_CMD_Info + CMD_Command.sizeof_CMD_Command; //5

	private CMD_Info CmdInfo;	//长度信息
	private CMD_Command	CommandInfo;	//命令信息
	
	public CMD_Head()
	{
		CmdInfo = new CMD_Info();
		CommandInfo = new CMD_Command();
	}

	static public CMD_Head readData(final byte[] buf)
	{
		LEByteArrayInput lebai = new LEByteArrayInput(buf);
		CMD_Head result = new CMD_Head();
		result.CmdInfo.wDataSize = lebai.readInt();
		result.CommandInfo.wMainCmdID = lebai.readByte();
		return result;
	}
	
	public byte[] toByteArray()
	{
        LEByteArrayOutput lebao = new LEByteArrayOutput();
        lebao.write(CmdInfo.toByteArray());
        lebao.write(CommandInfo.toByteArray());
		return lebao.toByteArray();
	}

	public CMD_Info getCmdInfo() {
		return CmdInfo;
	}

	public void setCmdInfo(CMD_Info cmdInfo) {
		CmdInfo = cmdInfo;
	}

	public CMD_Command getCommandInfo() {
		return CommandInfo;
	}

	public void setCommandInfo(CMD_Command commandInfo) {
		CommandInfo = commandInfo;
	}
	
};
