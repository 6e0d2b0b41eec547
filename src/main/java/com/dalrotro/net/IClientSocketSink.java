/*
 * Callbacks ClientSocket makes: connect outcome (0 success, -1 failure), each received packet's
 * command and payload from the reader thread, and close.
 */
package com.dalrotro.net;

public interface IClientSocketSink
{
	//回调函数
	public boolean OnSocketConnect(int iErrorCode, String szMessage, IClientSocket pIClientSocket);	//连接回调
	public boolean OnSocketRead(int wMainCmdID, final int wSubCmdID, byte []pDataBuffer, int wDataSize, IClientSocket pIClientSocket);    //读取回调。
	public boolean OnSocketClose(IClientSocket pIClientSocket, boolean bCloseByServer);	//关闭回调

}
