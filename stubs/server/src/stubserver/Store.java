// Stand-in for the state and scripts of the app's web server (the *.php API the client calls):
// one in-memory store behind every host and path prefix, seeded from stubs/server/data.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import com.dalrotro.util.IGlobalDef;

public final class Store {

	public static final class User {
		public int userid;
		public String username, password, nickname, sex = "0", geo = "", activegeo = "";
		public double lat, lon;
		public boolean located;
		public long seen;
	}

	public static final class Music {
		public int musicid, downloads;
		public String musicname, singername;
		public boolean recommended;
	}

	public static final class Upload {
		public int userid, musicid;
		public long uploadtime;
	}

	public static final class Album {
		public int ablumid, userid;
		public String name;
		public final List<Integer> items = new ArrayList<>();
	}

	public static final class Photo {
		public int userid;
		public String origname, storedname;
	}

	public static final class Message {
		public int senderid, receiverid, msgtype;
		public String message, geo;
		public long buildtime;
		public boolean delivered;
	}

	public static final class Notice {
		public int noticeid, msgtype;
		public String message, url;
		public long buildtime;
	}

	public static final class Comment {
		public int fromuserid, touserid, musicid;
		public String comment;
		public long buildtime;
	}

	private static final int PAGE = 20;

	public final File data;
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Music> music = new LinkedHashMap<>();
	public final List<Upload> uploads = new ArrayList<>();
	public final List<Album> albums = new ArrayList<>();
	public final List<Photo> photos = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Notice> notices = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	/** Edges as (from, to): follower to followee, masker to masked; ups and flowers as (from, to, musicid). */
	public final Set<List<Integer>> follows = new HashSet<>(), masks = new HashSet<>(), ups = new HashSet<>(), flowers = new HashSet<>();
	/** Uploaded files by path under the static root: avatar/1.jpg, gallery/1_123.jpg, usermusic/1_1001.mp3. */
	public final Map<String, byte[]> files = new HashMap<>();
	/** Write-only records: telemetry, activations, feedback. */
	public final List<String> log = new ArrayList<>();
	public int appVersion;
	public String appInfo = "", shareText = "我在K城唱歌，快来听听吧！";
	private int nextAblumId = 1, actives;

	Store(File data) {
		this.data = data;
		for (String[] f : lines("music.txt")) {
			Music m = new Music();
			m.musicid = Integer.parseInt(f[0]);
			m.musicname = f[1];
			m.singername = f[2];
			m.recommended = f[3].equals("1");
			music.put(m.musicid, m);
		}
		for (String[] f : lines("users.txt")) {
			User u = put(Integer.parseInt(f[0]), f[1], f[2], f[3]);
			u.sex = f[4];
			u.lat = Double.parseDouble(f[5]);
			u.lon = Double.parseDouble(f[6]);
			u.located = true;
		}
		Notice n = new Notice();
		n.noticeid = 1;
		n.message = "欢迎来到K城！";
		n.url = "";
		n.buildtime = now();
		notices.add(n);
	}

	private List<String[]> lines(String name) {
		List<String[]> r = new ArrayList<>();
		try {
			for (String l : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
				if (!l.isBlank() && !l.startsWith("#"))
					r.add(l.trim().split("\\s+"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return r;
	}

	/** Registers a user with the next free id. */
	public synchronized User addUser(String username, String password, String nickname) {
		return put(users.isEmpty() ? 1 : users.keySet().stream().max(Integer::compare).get() + 1, username, password, nickname);
	}

	private User put(int userid, String username, String password, String nickname) {
		User u = new User();
		u.userid = userid;
		u.username = username;
		u.password = password;
		u.nickname = nickname;
		users.put(u.userid, u);
		return u;
	}

	/** A static file the app reads: uploads first, then the seed data; null when there is none. */
	synchronized byte[] file(String path) throws IOException {
		String p = path.replaceFirst("^/(kcity|site|app)/", "/").substring(1);
		if (files.containsKey(p))
			return files.get(p);
		File f = new File(data, p);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Runs one script; p holds the form fields (an uploaded file's field holds its file name), upload its bytes. */
	synchronized String call(String script, Map<String, String> p, byte[] upload) {
		int uid = num(p, "userid");
		User me = users.get(uid);
		switch (script) {
		case "set_app_traffic":
		case "set_app_modulecount":
		case "set_user_add_feedback":
			log.add(script + " " + p);
			return "0";
		case "set_app_active":
			log.add(script + " " + p);
			return String.valueOf(++actives);
		case "set_user_loginlog":
			if (me != null)
				me.seen = now();
			return "0";
		case "set_user_location":
			if (me == null)
				return "107";
			me.lat = Double.parseDouble(p.get("latitude"));
			me.lon = Double.parseDouble(p.get("longitude"));
			me.geo = p.getOrDefault("geo", "");
			me.located = true;
			me.seen = now();
			return "0";
		case "set_user_activeposition":
			if (me == null)
				return "107";
			me.activegeo = p.getOrDefault("geo", "");
			return "0";
		case "check_app_version":
			return num(p, "version") < appVersion ? list("appupdateinfo", List.of(obj("version", appVersion, "info", appInfo))) : "";
		case "get_system_setting":
			return list("settinglist", List.of(obj("type", 1, "value", shareText)));

		// login and registration: {"userinfo":[{userid, username, nickname, sex}]} or an IErrorDef code
		case "check_user_login": {
			User u = byAccount(p.get("username"));
			if (u == null)
				return "107";
			if (!u.password.equals(p.get("password")))
				return "102";
			u.seen = now();
			return userinfo(u);
		}
		case "set_user_reg": {
			String name = p.getOrDefault("username", ""), pwd = p.getOrDefault("password", "");
			if (name.isEmpty() || pwd.isEmpty())
				return "104";
			if (byAccount(name) != null)
				return "101";
			return userinfo(addUser(name, pwd, p.getOrDefault("nickname", "")));
		}
		case "set_user_bind": {
			User u = byAccount(p.get("username"));
			if (u == null)
				u = addUser(p.get("username"), p.getOrDefault("password", ""), p.getOrDefault("nickname", p.get("username")));
			return userinfo(u);
		}
		case "set_user_forgetpwd":
			return byAccount(p.get("username")) == null ? "107" : "0";
		case "set_user_nickname":
			if (me == null)
				return "107";
			me.nickname = p.get("nickname");
			if ("1".equals(p.get("updatesex")))
				me.sex = p.get("sex");
			return "0";
		case "get_user_info": {
			User u = byAccount(p.get("username"));
			if (u == null || !u.password.equals(p.get("password")))
				return "102";
			u.seen = now();
			User q = users.get(num(p, "queryuserid"));
			return q == null ? "107" : list("userinfo", List.of(obj("userid", q.userid, "username", q.username, "nickname", name(q))));
		}

		// discovery and presence
		case "get_user_recomm": {
			List<User> l = new ArrayList<>(users.values());
			l.sort(Comparator.comparingLong((User u) -> -u.seen));
			return list("recommusers", map(l, u -> obj("userid", u.userid, "nickname", name(u), "username", u.username)));
		}
		case "get_follow_by_count": {
			List<User> l = new ArrayList<>(users.values());
			l.sort(Comparator.comparingInt((User u) -> -followers(u.userid).size()));
			return list("heartthrob", map(l, u -> obj("userid", u.userid, "nickname", name(u), "username", u.username)));
		}
		case "get_user_by_location":
			return nearby(p, u -> true);
		case "get_user_by_loginstatu":
			return nearby(p, u -> TcpServers.isOnline(u.userid));
		case "get_user_by_onlinestatu":
			return nearby(p, u -> TcpServers.isRoomOpen(u.userid));
		case "get_user_by_username": {
			String k = p.getOrDefault("username", "");
			List<User> l = new ArrayList<>();
			for (User u : users.values())
				if (name(u).contains(k) || u.username.contains(k))
					l.add(u);
			// nobody at all: a code (the client's "not found" path); past the last page: an empty list
			return l.isEmpty() ? "107" : list("userlist", map(page(l, p), u -> obj("username", name(u), "userid", u.userid)));
		}
		case "check_user_online":
			return TcpServers.isRoomOpen(uid) ? "0" : "-1";

		// messages
		case "set_user_message": {
			int from = num(p, "senderid"), to = num(p, "receiverid");
			if (!users.containsKey(to))
				return "503";
			if (masks.contains(List.of(to, from)))
				return "-1";
			message(from, to, num(p, "msgtype"), p.get("message"), p.getOrDefault("buildgeo", ""));
			return "0";
		}
		case "get_user_message": {
			if (me != null)
				me.seen = now();
			List<String> l = new ArrayList<>();
			for (Message m : messages)
				if (m.receiverid == uid && !m.delivered) {
					m.delivered = true;
					User s = users.get(m.senderid);
					l.add(obj("userid", m.senderid, "username", s == null ? "" : name(s), "message", m.message, "msgtype", m.msgtype, "buildtime", m.buildtime, "geo", m.geo));
				}
			return l.isEmpty() ? "501" : list("messagelist", l);
		}
		case "get_system_message":
			return notices.isEmpty() ? "50" : list("messagelist", map(notices, n -> obj("noticeid", n.noticeid, "msgtype", n.msgtype, "message", n.message, "buildtime", n.buildtime, "url", n.url)));

		// masks and follows
		case "check_user_mask": {
			int other = num(p, "checkuserid");
			if (!users.containsKey(other))
				return "-1";
			return (masks.contains(List.of(uid, other)) ? "0" : "1") + ":" + (masks.contains(List.of(other, uid)) ? "0" : "1");
		}
		case "set_user_mask":
			if (num(p, "mode") == 0) {
				masks.add(List.of(uid, num(p, "followerid")));
				return "success:0";
			}
			masks.remove(List.of(uid, num(p, "followerid")));
			return "success:1";
		case "set_user_follow": {
			User f = users.get(num(p, "followerid"));
			if (me == null || f == null)
				return "107";
			if (follows.add(List.of(f.userid, uid)))
				message(0, uid, IGlobalDef.MSG_TYPE_SYSTEM_FOLLOW, name(f) + "关注了你", "");
			return "0";
		}
		case "set_user_follow_cancel":
			follows.remove(List.of(num(p, "followerid"), uid));
			return "0";
		case "get_user_follow": {
			List<Integer> l = num(p, "getmy") == 1 ? followees(uid) : followers(uid);
			return l.isEmpty() ? "700" : list("myfriends", map(l, id -> obj("uid", id)));
		}
		case "get_user_friends": {
			List<Integer> l = num(p, "getmy") == 1 ? followees(uid) : followers(uid);
			return l.isEmpty() ? "700" : list("myfriends", map(l, id -> obj("username", name(users.get(id)), "userid", id)));
		}

		// catalogue
		case "get_music_recomm": {
			List<Music> l = new ArrayList<>();
			for (Music m : music.values())
				if (m.recommended)
					l.add(m);
			return list("musicrecomm", map(l, Store::song));
		}
		case "get_download_by_count": {
			List<Music> l = new ArrayList<>(music.values());
			l.sort(Comparator.comparingInt((Music m) -> -m.downloads));
			return list("bestmusic", map(l, Store::song));
		}
		case "get_music_by_title":
		case "get_music_by_singer": {
			boolean title = script.endsWith("title");
			String k = p.getOrDefault(title ? "musicname" : "singername", "");
			List<Music> l = new ArrayList<>();
			for (Music m : music.values())
				if ((title ? m.musicname : m.singername).contains(k))
					l.add(m);
			return list("musiclist", map(page(l, p), Store::song));
		}
		case "set_download_incr": {
			Music m = music.get(num(p, "musicid"));
			if (m == null)
				return "801";
			m.downloads++;
			return "0";
		}

		// recordings and albums
		case "set_upload_music_add": {
			int mid = num(p, "musicid");
			if (me == null || !music.containsKey(mid) || upload == null)
				return "801";
			uploads.removeIf(u -> u.userid == uid && u.musicid == mid);
			Upload u = new Upload();
			u.userid = uid;
			u.musicid = mid;
			u.uploadtime = now();
			uploads.add(u);
			files.put("usermusic/" + uid + "_" + mid + ".mp3", upload);
			return "0";
		}
		case "get_upload_music":
			return uploads(uid);
		case "set_upload_music_del": {
			int mid = num(p, "musicid");
			uploads.removeIf(u -> u.userid == uid && u.musicid == mid);
			files.remove("usermusic/" + uid + "_" + mid + ".mp3");
			for (Album a : albums)
				if (a.userid == uid)
					a.items.remove(Integer.valueOf(mid));
			return uploads(uid);
		}
		case "set_user_ablum_reg": {
			if (p.getOrDefault("ablumname", "").isEmpty())
				return "802";
			Album a = new Album();
			a.ablumid = nextAblumId++;
			a.userid = uid;
			a.name = p.get("ablumname");
			for (String id : p.getOrDefault("ablumdetails", "").split(","))
				if (!id.isEmpty())
					a.items.add(Integer.parseInt(id));
			albums.add(a);
			return "0";
		}
		case "get_user_ablum": {
			List<Album> l = new ArrayList<>();
			for (Album a : albums)
				if (a.userid == uid)
					l.add(a);
			return l.isEmpty() ? "803" : list("userablums", map(l, a -> obj("ablumid", a.ablumid, "abumname", a.name, "count", a.items.size())));
		}
		case "set_user_ablum_del":
			albums.removeIf(a -> a.userid == uid && a.ablumid == num(p, "ablumid"));
			return "0";
		case "get_user_ablum_music": {
			Album a = album(uid, num(p, "ablumid"));
			return a == null || a.items.isEmpty() ? "805" : list("ablummusic", map(a.items, id -> song(music.get(id))));
		}
		case "set_user_ablum_music_add":
		case "set_user_ablum_music_del": {
			Album a = album(uid, num(p, "ablumid"));
			if (a == null)
				return "803";
			Integer mid = num(p, "musicid");
			if (!script.endsWith("add"))
				a.items.remove(mid);
			else if (!a.items.contains(mid))
				a.items.add(mid);
			return "0";
		}

		// gallery and avatar
		case "set_upload_gallery": {
			if (me == null || upload == null)
				return "600";
			String orig = new File(p.get("file")).getName();
			Photo ph = new Photo();
			ph.userid = uid;
			ph.origname = orig;
			ph.storedname = uid + "_" + orig;
			photos.removeIf(x -> x.storedname.equals(ph.storedname));
			photos.add(ph);
			files.put("gallery/" + ph.storedname, upload);
			return "0";
		}
		case "get_upload_gallery": {
			List<Photo> l = new ArrayList<>();
			for (Photo ph : photos)
				if (ph.userid == uid)
					l.add(ph);
			return l.isEmpty() ? "600" : list("galleries", map(l, ph -> obj("filename", ph.storedname)));
		}
		case "set_upload_gallery_del": {
			String f = p.getOrDefault("filename", "");
			for (Photo ph : new ArrayList<>(photos))
				if (ph.userid == uid && (ph.origname.equals(f) || ph.storedname.equals(f))) {
					photos.remove(ph);
					files.remove("gallery/" + ph.storedname);
				}
			return "0";
		}
		case "set_upload_avatar":
			if (me == null || upload == null)
				return "600";
			files.put("avatar/" + uid + ".jpg", upload);
			return "0";

		// comments, ups and flowers
		case "set_user_add_comment": {
			Comment c = new Comment();
			c.fromuserid = num(p, "fromuserid");
			c.touserid = num(p, "touserid");
			c.musicid = num(p, "musicid");
			c.comment = p.getOrDefault("comment", "");
			c.buildtime = now();
			if (c.comment.isEmpty())
				return "302";
			comments.add(c);
			return "0";
		}
		case "get_user_comment": {
			List<String> l = new ArrayList<>();
			for (Comment c : comments)
				if (c.touserid == num(p, "touserid") && c.musicid == num(p, "musicid")) {
					User u = users.get(c.fromuserid);
					l.add(obj("username", u == null ? "" : name(u), "comment", c.comment, "buildtime", c.buildtime));
				}
			return list("usercomment", l);
		}
		case "set_user_add_up":
		case "set_user_add_flower": {
			Set<List<Integer>> s = script.endsWith("up") ? ups : flowers;
			int from = num(p, "fromuserid"), to = num(p, "touserid"), mid = num(p, "musicid");
			if (!s.add(List.of(from, to, mid)))
				return "304";
			if (s == flowers && users.containsKey(from))
				message(0, to, IGlobalDef.MSG_TYPE_SYSTEM_FLOWER, name(users.get(from)) + "给你送了一朵花", "");
			return "success:" + count(s, to, mid);
		}
		case "get_user_valcount": {
			int mid = num(p, "musicid");
			return list("valcount", List.of(obj("flower", count(flowers, uid, mid), "up", count(ups, uid, mid), "follow", followers(uid).size())));
		}
		default:
			return null;
		}
	}

	private String nearby(Map<String, String> p, Predicate<User> which) {
		double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
		List<User> l = new ArrayList<>();
		for (User u : users.values())
			if (u.located && which.test(u))
				l.add(u);
		l.sort(Comparator.comparingDouble(u -> km(lat, lon, u)));
		return list("userlist", map(l, u -> obj("username", name(u), "userid", u.userid, "distance", km(lat, lon, u), "online", TcpServers.isOnline(u.userid) ? 1 : 0)));
	}

	private static double km(double lat, double lon, User u) {
		double a = Math.pow(Math.sin(Math.toRadians(u.lat - lat) / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(Math.toRadians(u.lon - lon) / 2), 2);
		return Math.round(12742 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
	}

	private String uploads(int uid) {
		List<Upload> l = new ArrayList<>();
		for (Upload u : uploads)
			if (u.userid == uid)
				l.add(u);
		return l.isEmpty() ? "800" : list("uploadmusic", map(l, u -> obj("musicid", u.musicid, "musicname", music.get(u.musicid).musicname,
				"singername", music.get(u.musicid).singername, "uploadtime", u.uploadtime)));
	}

	private Album album(int userid, int ablumid) {
		for (Album a : albums)
			if (a.userid == userid && a.ablumid == ablumid)
				return a;
		return null;
	}

	private User byAccount(String username) {
		for (User u : users.values())
			if (u.username.equals(username))
				return u;
		return null;
	}

	private List<Integer> followers(int userid) {
		List<Integer> l = new ArrayList<>();
		for (List<Integer> e : follows)
			if (e.get(1) == userid)
				l.add(e.get(0));
		return l;
	}

	private List<Integer> followees(int userid) {
		List<Integer> l = new ArrayList<>();
		for (List<Integer> e : follows)
			if (e.get(0) == userid)
				l.add(e.get(1));
		return l;
	}

	private static int count(Set<List<Integer>> s, int to, int musicid) {
		int n = 0;
		for (List<Integer> e : s)
			if (e.get(1) == to && e.get(2) == musicid)
				n++;
		return n;
	}

	private void message(int from, int to, int type, String text, String geo) {
		Message m = new Message();
		m.senderid = from;
		m.receiverid = to;
		m.msgtype = type;
		m.message = text == null ? "" : text;
		m.geo = geo;
		m.buildtime = now();
		messages.add(m);
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p) {
		int from = Math.min(l.size(), num(p, "pageid") * PAGE);
		return l.subList(from, Math.min(l.size(), from + PAGE));
	}

	private static String name(User u) {
		return u.nickname == null || u.nickname.isEmpty() ? u.username : u.nickname;
	}

	/** The login reply; nickname stays "" until the user picks one. */
	private static String userinfo(User u) {
		return list("userinfo", List.of(obj("userid", u.userid, "username", u.username, "nickname", u.nickname, "sex", u.sex)));
	}

	private static String song(Music m) {
		return obj("musicid", m.musicid, "musicname", m.musicname, "singername", m.singername);
	}

	private static int num(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static <T> List<String> map(List<T> l, Function<T, String> f) {
		List<String> r = new ArrayList<>();
		for (T t : l)
			r.add(f.apply(t));
		return r;
	}

	/** A JSON object of key/value pairs: strings quoted with non-ASCII as \\u escapes, numbers bare. */
	static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':').append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : kv[i + 1]);
		return sb.append('}').toString();
	}

	static String list(String key, List<String> items) {
		return "{" + quote(key) + ":[" + String.join(",", items) + "]}";
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.append('"').toString();
	}
}
