/*
 * Location logon body: toByteArray writes dwUserID, then latitude, then longitude, the reverse of
 * the field order; sizeof_CMD_MS_LogonLocationServer counts 4 + 8 + 8 bytes.
 */
package com.dalrotro.net;

import com.dalrotro.util.LEByteArrayOutput;

public class CMD_MS_LogonLocationServer
{
	public static final int sizeof_CMD_MS_LogonLocationServer = 20;
	//登录信息
	public int	  	dwUserID;			//用户ID


	//经度
	public double	fLongitude;
	//纬度
	public double	fLatitude;		

	public byte[] toByteArray()
	{
	    LEByteArrayOutput lebao = new LEByteArrayOutput();
	    lebao.writeInt(dwUserID);
        lebao.writeDouble(fLatitude);
        lebao.writeDouble(fLongitude);
	    return lebao.toByteArray();
	}	
};
