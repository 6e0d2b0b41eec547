/*
 * Links a ClientSocket to an OnMediaTcpPacketRecv listener for a media room. setUserID stores the
 * user id and own-user id that OnSocketConnect sends in a CMD_MS_LogonByID login command.
 * OnSocketRead maps login replies, users entering and leaving, RTP permission changes and room
 * stop to listener calls by main command id. OnSocketClose tells the listener when the server
 * closed the link.
 */
package com.dalrotro.socketsink;

import com.dalrotro.listeners.OnMediaTcpPacketRecv;
import com.dalrotro.net.CMD_MS_LogonByID;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.net.IClientSocket;
import com.dalrotro.net.IClientSocketSink;
import com.dalrotro.util.IGlobalDef;

public class ClientMediaSocketSink implements IClientSocketSink {

	private ClientSocket mClientSocket = null;

	private int m_userid = 0;
	private int m_ownuserid = 0;
	private OnMediaTcpPacketRecv m_otpr = null;

	public ClientMediaSocketSink(ClientSocket clientSocket,
								OnMediaTcpPacketRecv otpr) {
		m_otpr = otpr;
		mClientSocket = clientSocket;
	}

	public void setUserID(int userid, int ownuserid) {
		m_userid = userid;
		m_ownuserid = ownuserid;
	}

	@Override
	public boolean OnSocketConnect(int iErrorCode, String pszErrorDesc,
			IClientSocket pIClientSocket) {
		// Error -1 reports a login error unless the socket is closed; the socket is not
		// null-checked here.
		if (iErrorCode == -1) {
			if (m_otpr != null) {
				if (mClientSocket.GetConnectState() != IClientSocket.SocketState_Close) {
					m_otpr.OnMediaServerUserLoginError(null, 0);
				}
			}
		}

		if (mClientSocket != null) {
			// Built the same way as the chat login: the own-user id fills dwKRoomID and the user
			// id fills dwUserID.
			CMD_MS_LogonByID cmd = new CMD_MS_LogonByID();
			cmd.dwKRoomID = m_ownuserid;
			cmd.dwUserID = m_userid;

			mClientSocket.SendData(IGlobalDef.CMD_LOGIN, 0, cmd.toByteArray(), CMD_MS_LogonByID.sizeof_CMD_MS_LogonByID);
		}

		return true;
	}

	@Override
	public boolean OnSocketRead(int wMainCmdID, int wSubCmdID, byte[] pBuffer,
			int wDataSize, IClientSocket pIClientSocket) {

		// Without a listener every packet is refused with false; otherwise the result is true,
		// even for unhandled ids.
		if (m_otpr == null)
			return false;

		// packets are dispatched by their main command id only
		switch (wMainCmdID) {
		case IGlobalDef.CMD_S_USERLOGINERROR: {
			m_otpr.OnMediaServerUserLoginError(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERLOGINSUCESS: {
			m_otpr.OnMediaServerUserLoginSuccess(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERCOMEIN: {
			m_otpr.OnMediaServerUserComeIn(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERLEAVE: {
			m_otpr.OnMediaServerUserLeave(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERCANRTP: {
			m_otpr.OnUserCanRtp(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERFORBIDRTP: {
			m_otpr.OnUserForbidRtp(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_ROOMSTOP: {
			// For a room stop, the buffer and size are not passed on.
			m_otpr.OnRoomStop();
		}
			break;
		}

		return true;
	}

	@Override
	public boolean OnSocketClose(IClientSocket pIClientSocket,
			boolean bCloseByServer) {

		if (m_otpr != null) {
			// A close started on this side gives no callback; either way the method returns false.
			if (bCloseByServer)
				m_otpr.OnServerOffline();
		}

		return false;
	}

}
