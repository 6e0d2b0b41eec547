// Stand-in for the location, media and chat TCP servers and the RTP relay the client reaches
// through com.dalrotro.config.NetConfig (the protocol the client speaks).
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dalrotro.config.NetConfig;
import com.dalrotro.util.IGlobalDef;

public final class TcpServers {

	private static final int LOCATION = 0, MEDIA = 1, CHAT = 2;
	private static final int ROOM_SIZE = 4;
	private static final String HOST = "127.0.0.1";
	private static final Object LOCK = new Object();

	private static final List<Conn> located = new ArrayList<>();
	private static final Map<Integer, Room> rooms = new HashMap<>();
	private static int locationPort, mediaPort, chatPort, rtpPort;

	private static final class Conn {
		final Socket sock;
		final int kind;
		int userid;
		double lat, lon;
		Room room;

		Conn(Socket sock, int kind) {
			this.sock = sock;
			this.kind = kind;
		}
	}

	private static final class Room {
		final int owner;
		int mic;
		final List<Conn> media = new ArrayList<>();
		final List<Conn> chat = new ArrayList<>();
		final Set<Integer> forbidden = new HashSet<>();
		final Map<Integer, SocketAddress> udp = new HashMap<>();

		Room(int owner) {
			this.owner = mic = owner;
		}

		Conn member(int userid) {
			for (Conn c : media)
				if (c.userid == userid)
					return c;
			return null;
		}
	}

	private TcpServers() {
	}

	/** Binds the servers once (ports from -Dstub.location.port etc., ephemeral by default) and points NetConfig at them. */
	public static synchronized void start() {
		if (rtpPort == 0) {
			try {
				locationPort = listen(LOCATION, "stub.location.port");
				mediaPort = listen(MEDIA, "stub.media.port");
				chatPort = listen(CHAT, "stub.chat.port");
				DatagramSocket ds = new DatagramSocket(Integer.getInteger("stub.rtp.port", 0), InetAddress.getByName(HOST));
				daemon(() -> relay(ds), "rtp-relay");
				rtpPort = ds.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		NetConfig.LOCATIONSERVER_HOST = NetConfig.MEDIASERVER_HOST = NetConfig.CHATSERVER_HOST = HOST;
		NetConfig.TCP_LOCATIONSERVER_PORT = locationPort;
		NetConfig.TCP_MEDIASERVER_PORT = mediaPort;
		NetConfig.TCP_CHATSERVER_PORT = chatPort;
		NetConfig.SERVER_PORT = rtpPort;
	}

	public static boolean isOnline(int userid) {
		synchronized (LOCK) {
			for (Conn c : located)
				if (c.userid == userid)
					return true;
			return roomOf(userid) != null;
		}
	}

	/** {latitude, longitude} of the user's latest logon to the location server, or null. */
	public static double[] locationOf(int userid) {
		synchronized (LOCK) {
			for (int i = located.size() - 1; i >= 0; i--)
				if (located.get(i).userid == userid)
					return new double[] { located.get(i).lat, located.get(i).lon };
			return null;
		}
	}

	public static boolean isRoomOpen(int ownerUserid) {
		synchronized (LOCK) {
			return rooms.containsKey(ownerUserid);
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static int listen(int kind, String property) throws IOException {
		ServerSocket ss = new ServerSocket(Integer.getInteger(property, 0), 50, InetAddress.getByName(HOST));
		daemon(() -> {
			try {
				for (;;) {
					Conn c = new Conn(ss.accept(), kind);
					daemon(() -> serve(c), property);
				}
			} catch (IOException e) {
			}
		}, property);
		return ss.getLocalPort();
	}

	// client frames: [int32 LE length = 1 + payload][command][payload]
	private static void serve(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.sock.getInputStream());
			byte[] head = new byte[4];
			for (;;) {
				in.readFully(head);
				int len = le(head, 0);
				if (len < 1 || len > 2049)
					break;
				byte[] b = new byte[len];
				in.readFully(b);
				ByteBuffer p = ByteBuffer.wrap(b, 1, len - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
				synchronized (LOCK) {
					handle(c, b[0] & 0xff, p);
				}
			}
		} catch (Exception e) {
		}
		close(c);
		synchronized (LOCK) {
			gone(c);
		}
	}

	private static void handle(Conn c, int cmd, ByteBuffer p) {
		if (cmd == 0xE8)
			return;
		if (c.kind == LOCATION) {
			if (cmd == IGlobalDef.CMD_LOGIN) {
				c.userid = p.getInt();
				c.lat = p.getDouble();
				c.lon = p.getDouble();
				located.add(c);
				send(c, IGlobalDef.CMD_S_USERLOGINSUCESS, new byte[0]);
			}
		} else if (c.kind == MEDIA) {
			media(c, cmd, p);
		} else {
			chat(c, cmd, p);
		}
	}

	private static void media(Conn c, int cmd, ByteBuffer p) {
		Room r = c.room;
		if (cmd == IGlobalDef.CMD_LOGIN && r == null) {
			int uid = p.getInt(), rid = p.getInt();
			r = rooms.get(rid);
			if (r == null && uid == rid)
				rooms.put(rid, r = new Room(rid));
			int err = r == null ? 2 : r.media.size() >= ROOM_SIZE ? IGlobalDef.CMD_S_USERLOGINERROR_ROOMFULL : r.member(uid) != null ? IGlobalDef.CMD_S_USERLOGINERROR_USEREXIST : 0;
			if (err != 0) {
				send(c, IGlobalDef.CMD_S_USERLOGINERROR, id(err));
				return;
			}
			c.userid = uid;
			c.room = r;
			for (Conn m : r.media)
				send(m, IGlobalDef.CMD_S_USERCOMEIN, id(uid));
			r.media.add(c);
			send(c, IGlobalDef.CMD_S_USERLOGINSUCESS, id(rtpPort));
			for (Conn m : r.media)
				if (m.userid != uid && m.userid != r.owner)
					send(c, IGlobalDef.CMD_S_USERCOMEIN, id(m.userid));
			if (r.mic != r.owner)
				send(c, IGlobalDef.CMD_S_USERCANRTP, id(r.mic));
		} else if ((cmd == IGlobalDef.CMD_C_USER_KICK || cmd == IGlobalDef.CMD_C_USER_CANRTP || cmd == IGlobalDef.CMD_C_USER_FORBIDRTP) && r != null && c.userid == r.owner) {
			int t = p.getInt();
			Conn m = r.member(t);
			if (m == null)
				return;
			if (cmd == IGlobalDef.CMD_C_USER_CANRTP) {
				r.mic = t;
				broadcast(r.media, IGlobalDef.CMD_S_USERCANRTP, t);
			} else if (cmd == IGlobalDef.CMD_C_USER_FORBIDRTP) {
				r.mic = r.owner;
				broadcast(r.media, IGlobalDef.CMD_S_USERFORBIDRTP, t);
			} else if (t != r.owner) {
				gone(m);
				close(m);
				for (Conn x : r.chat)
					if (x.userid == t)
						close(x);
			}
		}
	}

	private static void chat(Conn c, int cmd, ByteBuffer p) {
		Room r = c.room;
		if (cmd == IGlobalDef.CMD_LOGIN && r == null) {
			int uid = p.getInt();
			r = rooms.get(p.getInt());
			if (r == null || r.member(uid) == null) {
				send(c, IGlobalDef.CMD_S_USERLOGINERROR, new byte[0]);
				return;
			}
			c.userid = uid;
			c.room = r;
			r.chat.add(c);
			send(c, IGlobalDef.CMD_S_USERLOGINSUCESS, new byte[0]);
			for (int f : r.forbidden)
				send(c, IGlobalDef.CMD_S_USERFORBIDTALK, id(f));
		} else if (cmd == IGlobalDef.CMD_C_CHATMESSAGE && r != null && !r.forbidden.contains(c.userid)) {
			byte[] msg = new byte[284];
			ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN).putInt(c.userid);
			p.position(4);
			p.get(msg, 4, Math.min(280, p.remaining()));
			for (Conn m : r.chat)
				send(m, IGlobalDef.CMD_S_CHATMESSAGE, msg);
		} else if ((cmd == IGlobalDef.CMD_C_USER_FORBIDTALK || cmd == IGlobalDef.CMD_C_USER_CANTALK) && r != null && c.userid == r.owner) {
			int t = p.getInt();
			if (cmd == IGlobalDef.CMD_C_USER_FORBIDTALK)
				r.forbidden.add(t);
			else
				r.forbidden.remove(t);
			broadcast(r.chat, cmd == IGlobalDef.CMD_C_USER_FORBIDTALK ? IGlobalDef.CMD_S_USERFORBIDTALK : IGlobalDef.CMD_S_USERCANTALK, t);
		}
	}

	// a closed connection leaves; the owner leaving stops the room
	private static void gone(Conn c) {
		Room r = c.room;
		if (c.kind == LOCATION) {
			located.remove(c);
		} else if (c.kind == CHAT) {
			if (r != null)
				r.chat.remove(c);
		} else if (r != null && r.media.remove(c)) {
			r.udp.remove(c.userid);
			if (c.userid == r.owner) {
				rooms.remove(r.owner, r);
				for (Conn m : r.media)
					send(m, IGlobalDef.CMD_S_ROOMSTOP, new byte[0]);
				r.media.clear();
				r.udp.clear();
			} else {
				if (r.mic == c.userid)
					r.mic = r.owner;
				broadcast(r.media, IGlobalDef.CMD_S_USERLEAVE, c.userid);
			}
		}
	}

	private static void broadcast(List<Conn> to, int cmd, int userid) {
		for (Conn m : to)
			send(m, cmd, id(userid));
	}

	// server frames: [int32 LE length = payload][command][payload]
	private static void send(Conn c, int cmd, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(payload.length).put((byte) cmd).put(payload);
		try {
			c.sock.getOutputStream().write(b.array());
		} catch (IOException e) {
			close(c);
		}
	}

	private static void close(Conn c) {
		try {
			c.sock.close();
		} catch (IOException e) {
		}
	}

	private static byte[] id(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}

	private static int le(byte[] b, int off) {
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static Room roomOf(int userid) {
		for (Room r : rooms.values())
			if (r.member(userid) != null)
				return r;
		return null;
	}

	private static void relay(DatagramSocket ds) {
		byte[] b = new byte[2048];
		try {
			for (;;) {
				DatagramPacket in = new DatagramPacket(b, b.length);
				ds.receive(in);
				synchronized (LOCK) {
					route(ds, b, in.getLength(), in.getSocketAddress());
				}
			}
		} catch (IOException e) {
		}
	}

	// The sender is named by a 4-byte datagram (int32 LE userid), by an RTP packet's SSRC (either byte
	// order), or by the first int32 LE of the payload of an RTP registration (payload type 100, as
	// stubs/jni/FenleRelWrapper.c sends it, or any 16-byte RTP packet); otherwise by its known address.
	// RTP packets of more than 16 bytes from the mic holder, other than registrations and RTCP, go
	// unchanged to the room's other members.
	private static void route(DatagramSocket ds, byte[] b, int n, SocketAddress from) throws IOException {
		List<Integer> ids = new ArrayList<>();
		boolean rtp = n >= 12 && (b[0] & 0xC0) == 0x80;
		int pt = rtp ? b[1] & 0xff : 0;
		if (n == 4)
			ids.add(le(b, 0));
		if (rtp) {
			ids.add(Integer.reverseBytes(le(b, 8)));
			ids.add(le(b, 8));
			if (n >= 16 && (pt & 0x7f) == 100 || n == 16)
				ids.add(le(b, 12));
		}
		Room r = null;
		int uid = 0;
		for (int i = 0; r == null && i < ids.size(); i++)
			if ((r = roomOf(uid = ids.get(i))) != null)
				r.udp.put(uid, from);
		for (Room x : rooms.values())
			for (Map.Entry<Integer, SocketAddress> e : x.udp.entrySet())
				if (r == null && e.getValue().equals(from)) {
					r = x;
					uid = e.getKey();
				}
		if (r == null || uid != r.mic || !rtp || n <= 16 || (pt & 0x7f) == 100 || pt >= 200 && pt <= 204)
			return;
		for (Map.Entry<Integer, SocketAddress> e : r.udp.entrySet())
			if (e.getKey() != uid)
				ds.send(new DatagramPacket(b, n, e.getValue()));
	}
}
