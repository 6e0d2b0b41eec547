package com.dalrotro.socketsink;

import com.dalrotro.listeners.OnChatTcpPacketRecv;
import com.dalrotro.net.CMD_MS_LogonByID;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.net.IClientSocket;
import com.dalrotro.net.IClientSocketSink;

/**
 * Socket sink for the chat server; connect and read events are forwarded to the
 * OnChatTcpPacketRecv listener.
 */
public class ClientChatSocketSink implements IClientSocketSink {

	private ClientSocket mClientSocket = null;

	private int m_userid = 0;
	private int m_ownuserid = 0;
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
		// An error code of -1 reports a login error with no payload, unless the connect state is
		// 3.
		if (iErrorCode == -1) {
			if (m_otpr != null) {
				// mClientSocket is dereferenced before the null check below, so a null socket with
				// error -1 throws here.
				if (mClientSocket.GetConnectState() != 3) {
					m_otpr.OnChatServerUserLoginError(null, 0);
				}
			}
		}

		// The logon packet is sent after every connect callback, including one that reported error
		// -1.
		if (mClientSocket != null) {
			CMD_MS_LogonByID cmd = new CMD_MS_LogonByID();
			cmd.dwKRoomID = m_ownuserid;
			cmd.dwUserID = m_userid;
			// Eight bytes are sent, matching the two int fields of CMD_MS_LogonByID.
			mClientSocket.SendData(2, 0, cmd.toByteArray(), 8);
		}

		return true;
	}

	@Override
	public boolean OnSocketRead(int wMainCmdID, int wSubCmdID, byte[] pBuffer,
			int wDataSize, IClientSocket pIClientSocket) {

		// Without a listener every packet is refused by returning false.
		if (m_otpr == null)
			return false;

		// packets are dispatched by their main command id only
		switch (wMainCmdID) {
		case 50: {
			m_otpr.OnChatServerUserLoginError(pBuffer, wDataSize);
		}
			break;
		case 51: {
			m_otpr.OnChatServerUserLoginSuccess(pBuffer, wDataSize);
		}
			break;
		case 52: {
			m_otpr.OnChatServerUserComeIn(pBuffer, wDataSize);
		}
			break;
		case 53: {
			m_otpr.OnChatServerUserLeave(pBuffer, wDataSize);
		}
			break;
		case 60: {
			m_otpr.OnUserForbidTalk(pBuffer, wDataSize);
		}
			break;
		case 61: {
			m_otpr.OnUserCanTalk(pBuffer, wDataSize);
		}
			break;
		case 72: {
			m_otpr.OnChatMessage(pBuffer, wDataSize);
		}
			break;
		}

		// Unknown main command ids are ignored but still reported as handled.
		return true;
	}

	@Override
	public boolean OnSocketClose(IClientSocket pIClientSocket,
			boolean bCloseByServer) {
		return false;
	}

}
