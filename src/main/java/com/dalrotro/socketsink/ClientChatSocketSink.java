/*
 * Bridges a ClientSocket to an OnChatTcpPacketRecv listener for a chat connection. setUserID
 * stores two ids that OnSocketConnect packs into a CMD_MS_LogonByID login command, so it must be
 * called before that callback runs or zeros are sent. Incoming packets go through OnSocketRead,
 * which picks a listener method from the main command id and passes it the raw buffer and size.
 */
package com.dalrotro.socketsink;

import com.dalrotro.listeners.OnChatTcpPacketRecv;
import com.dalrotro.net.CMD_MS_LogonByID;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.net.IClientSocket;
import com.dalrotro.net.IClientSocketSink;
import com.dalrotro.util.IGlobalDef;

public class ClientChatSocketSink implements IClientSocketSink {

	private ClientSocket mClientSocket = null;

	private int m_userid = 0;
	private int m_ownuserid = 0;
	/**
	 * Receives every routed packet; when null, OnSocketRead refuses each packet and the connect
	 * error report is skipped.
	 */
	private OnChatTcpPacketRecv m_otpr = null;

	public ClientChatSocketSink(ClientSocket clientSocket,
								OnChatTcpPacketRecv otpr) {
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
		// An error code of -1 reports a login error with no payload, unless the socket is
		// closed.
		if (iErrorCode == -1) {
			if (m_otpr != null) {
				if (mClientSocket.GetConnectState() != IClientSocket.SocketState_Close) {
					m_otpr.OnChatServerUserLoginError(null, 0);
				}
			}
		}

		// The login command is sent whether or not iErrorCode was -1; the own-user id goes into
		// dwKRoomID and the user id into dwUserID.
		if (mClientSocket != null) {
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

		// Returns false only here; a packet that reaches the switch returns true, even if its main
		// id matches no case.
		if (m_otpr == null)
			return false;

		// packets are dispatched by their main command id only
		switch (wMainCmdID) {
		case IGlobalDef.CMD_S_USERLOGINERROR: {
			m_otpr.OnChatServerUserLoginError(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERLOGINSUCESS: {
			m_otpr.OnChatServerUserLoginSuccess(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERCOMEIN: {
			m_otpr.OnChatServerUserComeIn(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERLEAVE: {
			m_otpr.OnChatServerUserLeave(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERFORBIDTALK: {
			m_otpr.OnUserForbidTalk(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_USERCANTALK: {
			m_otpr.OnUserCanTalk(pBuffer, wDataSize);
		}
			break;
		case IGlobalDef.CMD_S_CHATMESSAGE: {
			m_otpr.OnChatMessage(pBuffer, wDataSize);
		}
			break;
		}

		return true;
	}

	@Override
	public boolean OnSocketClose(IClientSocket pIClientSocket,
			boolean bCloseByServer) {
		// Always false; the listener hears nothing about the close.
		return false;
	}

}
