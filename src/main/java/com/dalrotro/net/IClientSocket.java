package com.dalrotro.net;

/**
 * Connection states move NoConnect to Connecting to Connected, and to Close on Disconnect.
 */
public interface IClientSocket
{
	public static final int SocketState_NoConnect = 0;	//没有连接
	public static final int SocketState_Connecting = 1;	//连接中
	public static final int SocketState_Connected = 2;	//连接上
	public static final int SocketState_Close = 3;	//连接关闭
	
	/**
	 *功能函数
	 * @param  szServerIP 服务器地址
	 * @param  wProt 服务器端口
	 */
	public boolean Connect(final String szServerIP, final int wProt) throws Exception;
	//关闭连接
	public boolean Disconnect(boolean bNotify);
	//网络状态
	public int GetConnectState();
	//获取回调接口
	public IClientSocketSink GetSocketSink();
	
	//发送函数
	public boolean SendCmd(final int wMainCmdID, final int wSubCmdID);
	/**
	 * wDataSize is the number of bytes of pData to send; at most 2048 are accepted.
	 */
	public boolean SendData(final int wMainCmdID, final int wSubCmdID, byte []pData, int wDataSize);
	
	//连接管理
	public boolean	SetSocketSink(IClientSocketSink pSocketSink);
}
