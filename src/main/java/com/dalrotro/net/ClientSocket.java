/*
 * Runs one TCP client connection. Connect opens the socket with a 15-second timeout, then starts a
 * reader thread (run) and a watcher thread that polls once a second. Outgoing packets are a 5-byte
 * CMD_Head (length int, command byte) followed by the payload, written by SendBuffer. The reader
 * appends incoming bytes to m_RecvBuff, cuts complete packets off its front and hands each command
 * and payload to the sink. Disconnect closes the socket, stops the reader loop and nulls
 * m_hSocket, which also ends the watcher; m_SocketState tracks the lifecycle through the
 * IClientSocket constants.
 */
package com.dalrotro.net;

import com.dalrotro.util.ByteArraysUtil;
import com.dalrotro.util.IGlobalDef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class ClientSocket implements IClientSocket,Runnable
{

	private String m_szServerIP = null;
	//端口
	private int m_wServerPort = 0;
	
	private byte sizeof_DWORD = 4;	
	//超时变量
	private int dwTimeout = 15000;
	//网络梆定
	private Socket m_hSocket = null;

	private int m_SocketState = IClientSocket.SocketState_NoConnect;

	private IClientSocketSink m_pClientSocketSink = null;

	private OutputStream ops = null;

	private InputStream ips;

	/**
	 * Largest chunk size seen so far; run raises it when more bytes are waiting than this value.
	 */
	private int m_MaxPacket = 1024*2;

	/**
	 * Reassembly buffer: the first m_wRecvSize bytes are received data not yet cut into packets,
	 * kept starting at index 0.
	 */
	private byte[] m_RecvBuff =  new byte[m_MaxPacket * 2];
	private int m_wRecvSize;
	
	private Thread readThread;

	/**
	 * Set by Connect before the reader starts and cleared by Disconnect; the reader checks it at
	 * the top of each loop pass.
	 */
	private boolean m_bReadThreadRun;


	/**
	 * Returns false after notifying the sink with code -1 if the connect fails or times out, and
	 * throws if a socket is already connected. readThread is created on every call but started
	 * only after a successful connect.
	 */
	@Override
	public boolean Connect(final String szServerIP, final int wProt) throws Exception
	{
		boolean result = false;
		
		m_szServerIP = szServerIP;				//记录IP地址
		m_wServerPort = wProt;					//记录服务器端口
		readThread = new Thread(this);
            m_SocketState = IClientSocket.SocketState_Connecting;
		   
			InetSocketAddress isa = null;
        	if ( m_hSocket == null )
        	{
				try
				{
					m_hSocket = new Socket();
	            	isa = new InetSocketAddress(m_szServerIP, m_wServerPort);
	            	
	            	// Blocks up to dwTimeout (15000 ms); a timeout arrives as an IOException and
	            	// takes the failure path below.
	            	m_hSocket.connect(isa, dwTimeout);
				}
				catch (IOException e1)
				{
					if ( m_pClientSocketSink != null )
					{
						m_pClientSocketSink.OnSocketConnect(-1, "网络连接超时", this);
					}
					try
					{
						m_hSocket.close();
					}
					catch (IOException e2)
					{
					}
					// Resetting to null and NoConnect lets a later Connect build a fresh socket.
					m_hSocket = null;
					m_SocketState = SocketState_NoConnect;
					return result;
				}            	
        	}
        	else if(m_hSocket.isConnected() )
        	{
        		throw new Exception("Socket connected");
        	}
                if (m_hSocket == null)
                {
                    throw new Exception("Socket create fault");
                }

                m_SocketState = IClientSocket.SocketState_Connected;
                // 获取输出流
                ops = m_hSocket.getOutputStream();
                // 获取读流
                ips = m_hSocket.getInputStream();


                if (m_pClientSocketSink != null && m_SocketState == IClientSocket.SocketState_Connected)
                {
                    m_pClientSocketSink.OnSocketConnect(0, "已成功连接服务器", this);
                }

		// The streams are set before the reader starts, since run skips its passes while ips is
		// null.
		m_bReadThreadRun = true;
		readThread.start();

		// The watcher also calls Disconnect(true) itself if the socket ever reports it is not
		// connected.
		m_dectectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops until Disconnect nulls m_hSocket; each pass reads it once, as the reader may
				// null it at any time.
				Socket socket;
				while( (socket = ClientSocket.this.m_hSocket) != null)
				{
					if( ! socket.isConnected() )
					{
						ClientSocket.this.Disconnect(true);
						break;
					}
					else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		m_dectectThread.start();

		return true;

	} 
	/**
	 * Acts only when the state is not NoConnect and then sets Close, so a second call still
	 * returns true but finds m_hSocket null and skips the close and the sink notification. Returns
	 * false when there was never a connection or the connect failed.
	 */
	@Override
	public boolean Disconnect(boolean bNotify) 
	{
		boolean result = false;
		
		System.out.println("-----------Disconnect------------");
		{
			if ( m_SocketState != SocketState_NoConnect )
			{
                m_SocketState = SocketState_Close;
				if (m_hSocket != null)
				{
					try
					{
						m_hSocket.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}

					if (bNotify && m_pClientSocketSink != null)
					{
						m_pClientSocketSink.OnSocketClose(this, bNotify);
					}
				}

				// Clearing the flag ends the reader loop on its next pass; nulling m_hSocket ends
				// the watcher and makes SendCmd and SendData refuse to send.
				m_bReadThreadRun = false;
				m_hSocket = null;
				result = true;
			}
		}
		
		return result;
	}
	@Override
	public int GetConnectState() 
	{
		return m_SocketState;
	}
	@Override
	public IClientSocketSink GetSocketSink() 
	{
		return m_pClientSocketSink;
	}
	/**
	 * Sends a bare 5-byte header carrying only the main command byte; its length field keeps the
	 * default 0 and the bytes do not pass through EntryptBuffer. Returns false when not connected
	 * or when the write fails.
	 */
	@Override
	public boolean SendCmd(final int wMainCmdID, final int wSubCmdID) 
	{
		boolean result = false;

		if ( m_hSocket != null && m_SocketState == IClientSocket.SocketState_Connected)
		{
			CMD_Head head = new CMD_Head();
			head.getCommandInfo().wMainCmdID = (byte) wMainCmdID;
			byte buf[] = head.toByteArray();
			result = SendBuffer(buf, buf.length);
		}
		
		return result;
	}
	/**
	 * Builds the header plus wDataSize payload bytes, rejecting payloads larger than
	 * IGlobalDef.SOCKET_PACKAGE, then stamps the length field via EntryptBuffer. For a 10-byte
	 * payload the packet is 15 bytes and its length field holds 11.
	 */
	@Override
	public boolean SendData(final int wMainCmdID, final int wSubCmdID, byte []pData, int wDataSize) 
	{
		boolean result = false;

		// 数据效验
		if (m_hSocket != null && m_SocketState == IClientSocket.SocketState_Connected && wDataSize <= IGlobalDef.SOCKET_PACKAGE)
		{
			// 变量定义
			CMD_Buffer buffer = new CMD_Buffer(wDataSize);
			buffer.head.getCommandInfo().wMainCmdID = (byte) wMainCmdID;

			// 映射缓冲
			if (wDataSize > 0)
			{
				ByteArraysUtil.memcpy(pData, buffer.cbBuffer, wDataSize);
			}
			
			byte[] cbDataBuffer = buffer.toByteArray();
			
			// Passes payload size plus the command byte, so the length written into the header
			// counts the command byte as well.
			cbDataBuffer = EntryptBuffer(cbDataBuffer, wDataSize + CMD_Command.sizeof_CMD_Command, cbDataBuffer.length);

			// 发送数据
			result = SendBuffer(cbDataBuffer, cbDataBuffer.length);
		} 
		
		return result;
	}	
	@Override
	public boolean SetSocketSink(IClientSocketSink pSocketSink) 
	{
		m_pClientSocketSink = pSocketSink;
		return ( m_pClientSocketSink != null );
	}	

	/**
	 * 将长度信息写入数据包头部
	 * @param pcbDataBuffer 完整数据包
	 * @param wDataSize  = 1+DataSize;
	 * @param wBufferSize = 5+DataSize;
	 * @return 写入长度后的数据包
	 */
	private byte[] EntryptBuffer(byte[] pcbDataBuffer , int wDataSize , int wBufferSize)
	{
   		//调试代码
		byte	cbCheckCode = 0;
		//效验字段
		int wEntryptSize = wDataSize - CMD_Command.sizeof_CMD_Command;

		int remainder =  wEntryptSize % sizeof_DWORD;
        //调试代码
		for (int index = CMD_Info.sizeof_CMD_Info; index < wDataSize; index++)
		{
			cbCheckCode = (byte)(cbCheckCode + pcbDataBuffer[index]);
		}

		// Replaces the first sizeof_CMD_Info bytes of the packet with wDataSize as CMD_Info
		// encodes it, changing pcbDataBuffer in place and returning that same array.
		CMD_Info cmdInfo = new CMD_Info();
		cmdInfo.wDataSize = wDataSize;
        byte []CmdInfoByteArray =  cmdInfo.toByteArray();
		ByteArraysUtil.memcpy(CmdInfoByteArray, pcbDataBuffer, CmdInfoByteArray.length, 0, 0);
		
		return pcbDataBuffer;
	}

	private byte[] CrevasseBuffer(byte[] pcbDataBuffer , int wDataSize)
	{
		return null;
	}
	
	/**
	 * Writes the first wSendSize bytes and flushes so the packet leaves at once.
	 */
	private boolean SendBuffer(byte []pBuffer, int wSendSize) 
	{
		boolean result = false;
		if( ops != null) {
			try {
				ops.write(pBuffer, 0, wSendSize);
                ops.flush();
                result = true;
            }
			catch (IOException e){
				e.printStackTrace();
			}
		}
		// Reports failure when ops is null or the write throws.
		return result;
	}



	/**
	 * Reader loop on readThread: each pass grows the buffer if needed, makes one blocking read,
	 * appends it to m_RecvBuff, then delivers every complete packet held at the front. End of
	 * stream or an IOException calls Disconnect(true) and ends the thread.
	 */
	@Override
	public void run()
	{
		byte[] cbRecvBuf =  new byte[m_MaxPacket];
		while (m_bReadThreadRun)
		{
			int iRetCode = 0;
			if(ips == null)
				continue;
			try
			{
				// When more bytes are waiting than m_MaxPacket, m_RecvBuff is replaced by an array
				// four times that size, keeping the m_wRecvSize bytes already held.
				if( m_MaxPacket < ips.available() )
				{
					m_MaxPacket = ips.available();

					byte []newBuffer = new byte[m_MaxPacket*4];

					ByteArraysUtil.memcpy( m_RecvBuff, newBuffer, m_wRecvSize, 0, 0);

					m_RecvBuff = newBuffer;

					System.out.println("Resize recvBuf");
				}
                // cbRecvBuf keeps the size m_MaxPacket had when run began (2048), so one call
                // returns at most that many bytes even after m_MaxPacket grows.
                iRetCode = ips.read(cbRecvBuf);
                if( iRetCode > 0  )
				{
					// A held partial packet plus this chunk may pass the buffer's end: it grows to
					// take both.
					if( m_wRecvSize + iRetCode > m_RecvBuff.length )
					{
						m_RecvBuff = Arrays.copyOf(m_RecvBuff, m_wRecvSize + iRetCode);
					}
                   	ByteArraysUtil.memcpy( cbRecvBuf, m_RecvBuff, iRetCode, 0, m_wRecvSize);
					m_wRecvSize += iRetCode;
				}
				// A result of -1 means the peer closed the stream.
				if( iRetCode == -1 )
				{
					Disconnect(true);
					break;
				}

				//更新缓冲
				while(m_wRecvSize >= CMD_Head.sizeof_CMD_Head)
				{
					//获取变量
	                byte[] bData = m_RecvBuff;
                    // Parses the header from index 0 of the buffer: the length int, then the
                    // command byte.
                    CMD_Head pHead = CMD_Head.readData(bData);
	                int wPacketSize = pHead.getCmdInfo().wDataSize;	             
					
	                // A length outside 0..SOCKET_PACKAGE+5 stops parsing for this pass; the bytes
	                // stay held and are parsed again after the next read.
	                if (wPacketSize < 0 || wPacketSize > (IGlobalDef.SOCKET_PACKAGE + CMD_Head.sizeof_CMD_Head))
					{
						System.out.println("wPacketSize > IGlobalDef.SOCKET_PACKAGE + CMD_Head.sizeof_CMD_Head");
						break;
					}
						
					//数据判断
					if (m_wRecvSize < wPacketSize + CMD_Head.sizeof_CMD_Head)
                    {
                        System.out.println("m_wRecvSize < wPacketSize");
						break;
                    }

					//拷贝数据
					wPacketSize = wPacketSize + CMD_Head.sizeof_CMD_Head;

                    byte[] cbDataBuffer = new byte[wPacketSize];

					ByteArraysUtil.memcpy(bData, cbDataBuffer, wPacketSize);
					// Example: 20 bytes held and a 15-byte packet leave m_wRecvSize at 5, and
					// those 5 bytes are copied from offset 15 to the front through a temporary
					// array, so the next header sits at index 0.
					m_wRecvSize -= wPacketSize;

					if( m_wRecvSize > 0)
					{
                        byte[] cbRemainData = new byte[m_wRecvSize];
                        ByteArraysUtil.memcpy(bData, cbRemainData, m_wRecvSize, wPacketSize, 0);
                        ByteArraysUtil.memcpy(cbRemainData, m_RecvBuff, m_wRecvSize, 0, 0);
					}
					int wRealySize = cbDataBuffer.length;

					int	wDataSize = wRealySize - CMD_Head.sizeof_CMD_Head;

					byte []cmdData = new byte[CMD_Command.sizeof_CMD_Command];
					// The command byte sits at offset 4, right after the length field; the payload
					// starts at offset 5.
					ByteArraysUtil.memcpy(cbDataBuffer, cmdData,CMD_Command.sizeof_CMD_Command, CMD_Info.sizeof_CMD_Info, 0);
					CMD_Command command  = CMD_Command.readData(cmdData);
					//处理数据
					byte []pDataBuffer= new byte[wDataSize];
					ByteArraysUtil.memcpy( cbDataBuffer, pDataBuffer,wDataSize,CMD_Head.sizeof_CMD_Head, 0);

					if (m_pClientSocketSink != null)
					{
						// The sub command id is passed as 0; the callback runs on the reader
						// thread, so a slow sink delays further reads.
						m_pClientSocketSink.OnSocketRead(command.wMainCmdID, 0, pDataBuffer, wDataSize, this);
					}
                       try {
                           // Pauses 50 ms after each delivered packet, including between packets
                           // already buffered.
                           Thread.sleep(50);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
				}
			}
			catch (IOException e)
			{
				// Any read failure is treated as a lost connection.
				e.printStackTrace();
				Disconnect(true);
				break;
			}
		}
	}

	/**
	 * Watcher thread started by Connect; it reads m_hSocket once per second.
	 */
	private Thread m_dectectThread;
}
