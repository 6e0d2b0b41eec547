/*
 * Header length field: one int, 4 bytes, whose byte encoding comes from
 * LEByteArrayOutput.writeInt.
 */
package com.dalrotro.net;

import com.dalrotro.util.LEByteArrayOutput;

public class CMD_Info
{
	public static final int sizeof_CMD_Info = 4;
	
	//信息
	public int							wDataSize;							//数据大小

	public byte[]  	toByteArray()
	{
        LEByteArrayOutput lebao = new LEByteArrayOutput();
        lebao.writeInt(wDataSize);
		return lebao.toByteArray();
	}	
	

}
