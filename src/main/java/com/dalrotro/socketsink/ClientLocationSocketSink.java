/*
 * Connects a ClientSocket to an OnLocationTcpPacketRecv listener for a location login. setUserInfo
 * stores a user id and a latitude and longitude that OnSocketConnect copies into a
 * CMD_MS_LogonLocationServer command, so they must be set before that callback runs. OnSocketRead
 * routes only the login error and login success replies to the listener.
 */
package com.dalrotro.socketsink;

import com.dalrotro.listeners.OnLocationTcpPacketRecv;
import com.dalrotro.net.CMD_MS_LogonLocationServer;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.net.IClientSocket;
import com.dalrotro.net.IClientSocketSink;
import com.dalrotro.util.IGlobalDef;

public class ClientLocationSocketSink implements IClientSocketSink {

	private ClientSocket mClientSocket = null;

	private int m_userid = 0;
	private double m_latitude = 0.0;
	private double m_longitude = 0.0;
	private OnLocationTcpPacketRecv m_otpr = null;

	public ClientLocationSocketSink(ClientSocket clientSocket,
			OnLocationTcpPacketRecv otpr) {
		m_otpr = otpr;
		mClientSocket = clientSocket;
	}

	/**
	 * Values are kept as given, with no range check; later calls replace them but reach the server
	 * only on the next OnSocketConnect.
	 */
	public void setUserInfo(int userid, double latitude, double longitude) {
		m_userid = userid;
		m_latitude = latitude;
		m_longitude = longitude;
	}

	@Override
	public boolean OnSocketConnect(int iErrorCode, String pszErrorDesc,
			IClientSocket pIClientSocket) {
		// Same rule as the other sinks: error -1 reports a login error unless the socket is
		// closed.
		if (iErrorCode == -1) {
			if (m_otpr != null) {
				if (mClientSocket.GetConnectState() != IClientSocket.SocketState_Close) {
					m_otpr.OnUserLoginError(null, 0);
				}
			}
		}

		if (mClientSocket != null) {
			CMD_MS_LogonLocationServer cmd = new CMD_MS_LogonLocationServer();
			cmd.fLatitude = m_latitude;
			cmd.fLongitude = m_longitude;
			cmd.dwUserID = m_userid;
			mClientSocket.SendData(IGlobalDef.CMD_LOGIN, 0, cmd.toByteArray(), CMD_MS_LogonLocationServer.sizeof_CMD_MS_LogonLocationServer);
		}

		return true;
	}

	@Override
	public boolean OnSocketRead(int wMainCmdID, int wSubCmdID, byte[] pBuffer,
			int wDataSize, IClientSocket pIClientSocket) {

		// Packets whose main id is neither login reply are dropped silently, yet the method still
		// returns true.
		if (m_otpr == null)
			return false;

		// packets are dispatched by their main command id only
		switch (wMainCmdID) {
		case IGlobalDef.CMD_S_USERLOGINERROR: {
			m_otpr.OnUserLoginError(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERLOGINSUCESS: {
			m_otpr.OnUserLoginSuccess(pBuffer, wDataSize);
		}
			break;
		}

		return true;
	}

	@Override
	public boolean OnSocketClose(IClientSocket pIClientSocket,
			boolean bCloseByServer) {
		// Always false; the listener gets no notice of the close.
		return false;
	}

}
