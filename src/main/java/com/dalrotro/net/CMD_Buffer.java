/*
 * Pairs a CMD_Head with a payload array sized at construction; toByteArray emits the header bytes
 * then the whole payload, giving sizeof_CMD_Head + dwDataSize bytes.
 */
package com.dalrotro.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CMD_Buffer
{	
	public CMD_Head head; 
	public byte[] cbBuffer;
	
	public CMD_Buffer(int dwDataSize)
	{
		head = new CMD_Head();
		cbBuffer = new byte[dwDataSize];
	}	
	
	public byte[] toByteArray()
	{
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bao);
 
	    try
	    {		
	    	dos.write(head.toByteArray());
	    	dos.write(cbBuffer);
	    }
	    catch(IOException e)
	    {
	    	e.printStackTrace();
	    }
	
	    return bao.toByteArray();
	}
	
};
