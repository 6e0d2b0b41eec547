/*
 * Logon request body: toByteArray writes dwUserID then dwKRoomID as two ints, the 8 bytes counted
 * by sizeof_CMD_MS_LogonByID.
 */
package com.dalrotro.net;

import com.dalrotro.util.LEByteArrayOutput;

public class CMD_MS_LogonByID
{
	public static final int sizeof_CMD_MS_LogonByID = 8;
	//登录信息
	public int	  	dwUserID;			//用户ID
	public int      dwKRoomID;          //房间ID
	public String	szPassword;			//登录密码
	
	
	public byte[] toByteArray()
	{
	    LEByteArrayOutput lebao = new LEByteArrayOutput();
	    lebao.writeInt(dwUserID);
	    lebao.writeInt(dwKRoomID);
	    return lebao.toByteArray();
	}	
};
