/*
 * Stand-in for the app's PHP server, which is not part of the project (see ../shared/SERVER.md).
 * JDK only: com.sun.net.httpserver on 127.0.0.1, data in memory, started from seed.txt (system
 * property zcf.seed, else stubs/server/seed.txt from the working directory).
 * Run alone:  java stubs/server/ZcfServer.java [port] [seed]   (port 0 = any free port)
 * In tests:   ZcfServer s = ZcfServer.start(0); ... s.port() ... s.reset(); s.stop();
 * Paths: /android/<name>.php (form fields in the body or the query string), /app_upload.php,
 * /?t=notices|feedback|about, /android/upgrade/zcf/zcf.apk, and any path whose last segment is a
 * stored picture's name (seeded pictures are drawn in memory; uploads are kept in memory).
 * An empty list answers the text null, as the callers expect (they take it as "no data").
 * It sits in the app's package because the tests there (AppHost) use it by its simple name.
 */
package com.seltevik.zcf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ZcfServer {
	static final int PAGE = 30;
	static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneId.systemDefault());
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
			.withZone(ZoneId.systemDefault());

	static class User { String uid, name, password, tel, credit, img; }

	static class Ad {
		String mid, uid, city, cls, area, subject, content, lxr, tel, qq, email, img, price, size, sh, zj;
		long time, expire, top, indexTop, red; // top/indexTop/red: until when (0 = never)
		int views;
	}

	static class Comment { String cid, mid, owner, authorid, author, content, subject; long time; }

	static class Fav { String id, uid, mid, title; long time; }

	static class Banner { String city, title, link, pics, links; }

	record Reply(int code, String type, byte[] body) {
		static Reply text(String s) {
			return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Random random = new Random();
	private final List<String[]> cities = new ArrayList<>(), areas = new ArrayList<>(), classes = new ArrayList<>();
	private final List<User> users = new ArrayList<>();
	private final List<Ad> ads = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Fav> favs = new ArrayList<>();
	private final List<Banner> banners = new ArrayList<>();
	private final List<String[]> reports = new ArrayList<>(); // uid, mid
	private final List<String> feedback = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>(); // tel -> SMS code
	private final Map<String, byte[]> pictures = new HashMap<>();
	private int nextId;
	private volatile boolean down;

	private ZcfServer(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "zcf-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public static ZcfServer start(int port) throws IOException {
		return new ZcfServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Test switch: while on, every request is answered 500, as a failing server does; reset() ends it. */
	public void down(boolean on) {
		down = on;
	}

	/** The SMS code last issued for tel by getcode.php (also printed on the console), or null. */
	public synchronized String smsCode(String tel) {
		return codes.get(tel);
	}

	public static void main(String[] a) throws IOException {
		if (a.length > 1)
			System.setProperty("zcf.seed", a[1]);
		ZcfServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
		System.out.println("zcf server on http://127.0.0.1:" + s.port());
	}

	// ---------------------------------------------------------------- seed

	/** Reloads the seed; uploads, SMS codes and everything the calls changed are dropped. */
	public synchronized void reset() {
		for (List<?> l : Arrays.asList(cities, areas, classes, users, ads, comments, favs, banners, reports, feedback))
			l.clear();
		codes.clear();
		pictures.clear();
		nextId = 1000;
		down = false;
		long now = System.currentTimeMillis();
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("zcf.seed", "stubs/server/seed.txt")),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|");
			Map<String, String> f = new HashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int e = parts[i].indexOf('=');
				if (e > 0)
					f.put(parts[i].substring(0, e).trim(), parts[i].substring(e + 1).trim());
			}
			switch (parts[0].trim()) {
			case "city":
				cities.add(new String[] { g(f, "id"), g(f, "name") });
				break;
			case "area":
				areas.add(new String[] { g(f, "city"), g(f, "name") });
				break;
			case "class":
				classes.add(new String[] { g(f, "parent"), g(f, "id"), g(f, "name") });
				break;
			case "user":
				User u = new User();
				u.uid = g(f, "uid"); u.name = g(f, "name"); u.password = g(f, "password");
				u.tel = g(f, "tel"); u.credit = g(f, "credit"); u.img = g(f, "img");
				users.add(u);
				draw(u.img);
				break;
			case "ad":
				Ad a = new Ad();
				a.mid = g(f, "mid"); a.uid = g(f, "uid"); a.city = g(f, "city"); a.cls = g(f, "class");
				a.area = g(f, "area"); a.subject = g(f, "subject"); a.content = g(f, "content");
				a.lxr = g(f, "lxr"); a.tel = g(f, "tel"); a.qq = g(f, "qq"); a.email = g(f, "email");
				a.img = g(f, "img"); a.price = g(f, "price"); a.size = g(f, "size"); a.zj = g(f, "zj");
				a.sh = f.getOrDefault("sh", "1");
				a.time = now - Long.parseLong(f.getOrDefault("ago", "1")) * HOUR;
				a.expire = a.time + Long.parseLong(f.getOrDefault("days", "30")) * DAY;
				a.top = until(now, f.get("top"));
				a.indexTop = until(now, f.get("indextop"));
				a.red = until(now, f.get("red"));
				ads.add(a);
				for (String p : names(a.img))
					draw(p);
				break;
			case "banner":
				Banner b = new Banner();
				b.city = g(f, "city"); b.title = g(f, "title"); b.link = g(f, "link");
				b.pics = g(f, "pics"); b.links = g(f, "links");
				banners.add(b);
				for (String p : names(b.pics))
					draw(p);
				break;
			case "comment":
				Comment c = new Comment();
				c.cid = f.getOrDefault("cid", "" + nextId++); c.mid = g(f, "mid"); c.authorid = g(f, "uid");
				c.content = g(f, "content");
				c.time = now - Long.parseLong(f.getOrDefault("ago", "1")) * HOUR;
				comments.add(c);
				break;
			default:
				throw new IllegalArgumentException("seed: unknown line " + line);
			}
		}
		for (Comment c : comments) { // owner, author name and subject come from the ad and the user
			Ad a = ad(c.mid);
			User u = user(c.authorid);
			c.owner = a == null ? "" : a.uid;
			c.subject = a == null ? "" : a.subject;
			c.author = u == null ? "" : u.name;
		}
	}

	static String g(Map<String, String> f, String k) {
		return f.getOrDefault(k, "");
	}

	static long until(long now, String days) {
		return days == null || days.isEmpty() ? 0 : now + Long.parseLong(days) * DAY;
	}

	static List<String> names(String commaJoined) {
		List<String> l = new ArrayList<>();
		for (String s : commaJoined.split(","))
			if (!s.trim().isEmpty() && !s.trim().equals("null"))
				l.add(s.trim());
		return l;
	}

	private void draw(String name) {
		if (!name.isEmpty())
			pictures.put(name, png(64, 48, 0x404040 | (name.hashCode() & 0xbfbfbf)));
	}

	/** A plain one-colour PNG with a white band, so each seeded picture is a real image. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int c = (y > h / 3 && y < h / 2) ? 0xffffff : rgb;
					raw.write(c >> 16 & 255); raw.write(c >> 8 & 255); raw.write(c & 255);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				raw.writeTo(d);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] file = null;
			if (type.startsWith("multipart/"))
				file = multipart(body, type, p);
			else
				form(new String(body, StandardCharsets.UTF_8), p);
			String host = ex.getRequestHeaders().getFirst("Host");
			String ip = "http://" + (host == null ? "127.0.0.1:" + port() : host);
			synchronized (this) {
				r = answer(ex.getRequestURI().getPath(), p, file, ip);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
		if (r.body().length > 0)
			ex.getResponseBody().write(r.body());
		ex.close();
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Puts the text fields into p and the file part's field name under "@file"; returns the file's bytes. */
	static byte[] multipart(byte[] body, String type, Map<String, String> p) {
		String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (int at = s.indexOf(b); at >= 0 && !s.startsWith("--", at + b.length());) {
			int start = s.indexOf("\r\n\r\n", at), end = start < 0 ? -1 : s.indexOf("\r\n" + b, start + 4);
			if (end < 0)
				break;
			String head = s.substring(at + b.length(), start), data = s.substring(start + 4, end);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
			String name = m.find() ? m.group(1) : "";
			if (head.contains("filename=")) {
				if (file == null) {
					file = data.getBytes(StandardCharsets.ISO_8859_1);
					p.put("@file", name);
				}
			} else {
				p.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			at = end + 2;
		}
		return file;
	}

	private Reply answer(String path, Map<String, String> p, byte[] file, String ip) {
		if (down)
			return new Reply(500, "text/plain; charset=utf-8", "down".getBytes(StandardCharsets.UTF_8));
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.endsWith(".php"))
			return Reply.text(api(name, p, file, ip));
		if (pictures.containsKey(name))
			return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", pictures.get(name));
		if (path.endsWith("/upgrade/zcf/zcf.apk")) {
			byte[] apk = new byte[4096];
			new Random(7).nextBytes(apk);
			apk[0] = 'P'; apk[1] = 'K'; apk[2] = 3; apk[3] = 4;
			return new Reply(200, "application/vnd.android.package-archive", apk);
		}
		if (path.equals("/") && p.containsKey("t"))
			return page(p);
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The server's own pages that WebActivity shows (tid and m_auth are not used). */
	private Reply page(Map<String, String> p) {
		String t = p.get("t"), title, body;
		switch (t) {
		case "notices":
			title = "使用条款及法律声明";
			body = "<p>本服务为便民信息发布平台，信息由用户自行发布并负责。</p><p>请勿发布违法、虚假信息。</p>";
			break;
		case "feedback":
			title = "意见反馈";
			if (!p.getOrDefault("content", "").isEmpty()) {
				feedback.add(p.get("content"));
				body = "<p>感谢您的反馈！</p>";
			} else {
				body = "<form method='post' action='/?t=feedback'><textarea name='content'></textarea>"
						+ "<button type='submit'>提交</button></form>"
						+ "<button onclick=\"showapp.getcamera('fb'+Date.now()+'.jpg')\">上传图片</button>"
						+ "<div id='pic'></div><script>function getimg(img){document.getElementById('pic')"
						+ ".innerHTML='<img src=\"/'+img+'\">';}</script>";
			}
			break;
		case "about":
			title = "关于本应用";
			body = "<p>城市便民分类信息客户端。</p><p>版本 " + System.getProperty("zcf.verCode", "1") + "</p>";
			break;
		default:
			return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
		return Reply.text("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>");
	}

	// ---------------------------------------------------------------- the PHP paths

	private String api(String name, Map<String, String> p, byte[] file, String ip) {
		long now = System.currentTimeMillis();
		String uid = p.getOrDefault("uid", "").trim(), mid = p.getOrDefault("mid", "").trim();
		int num = 0;
		try {
			num = Math.max(0, Integer.parseInt(p.getOrDefault("num", "0").trim()));
		} catch (NumberFormatException e) {
			// num stays 0
		}
		List<Map<String, String>> rows = new ArrayList<>();
		User user = user(uid);
		Ad ad = ad(mid);
		switch (name) {
		case "getcity.php":
			for (String[] c : cities)
				rows.add(row("cityid", c[0], "cityname", c[1]));
			return json(rows);
		case "getarea.php":
			for (String[] a : areas)
				rows.add(row("cityid", a[0], "areaname", a[1]));
			return json(rows);
		case "getclass.php":
			for (String[] c : classes)
				rows.add(row("parentid", c[0], "classid", c[1], "classname", c[2]));
			return json(rows);
		case "getlist.php": {
			boolean index = !"list".equals(p.get("t"));
			List<Ad> found = new ArrayList<>();
			for (Ad a : ads)
				if (visible(a, now) && a.city.equals(p.getOrDefault("city", ""))
						&& (index || inClass(a, p.getOrDefault("class", "")) && sx(a, p.getOrDefault("sx", ""))))
					found.add(a);
			found.sort(Comparator.comparing((Ad a) -> (index ? a.indexTop : a.top) > now).reversed()
					.thenComparing(Comparator.comparingLong((Ad a) -> a.time).reversed()));
			if (index && num == 0)
				for (Banner b : banners)
					if (b.city.equals(p.get("city")))
						rows.add(row("img", names(b.pics).isEmpty() ? "" : names(b.pics).get(0), "subject", b.title,
								"content", b.link.replace("{ip}", ip), "mid", "AD", "time", "", "top", b.pics,
								"zj", b.links.replace("{ip}", ip)));
			for (Ad a : page(found, num))
				rows.add(listRow(a, now));
			// Home page: the adapter draws the dh_item shortcut row over position 1 whatever it holds,
			// so a blank row stands there and no ad is hidden.
			if (index && num == 0)
				rows.add(Math.min(1, rows.size()), row("img", "", "subject", "", "content", "", "mid", "DH",
						"time", "", "top", "", "zj", ""));
			return list(rows);
		}
		case "getsearch.php": {
			String key = p.getOrDefault("keyword", "").trim();
			List<Ad> found = new ArrayList<>();
			for (Ad a : ads)
				if (!key.isEmpty() && visible(a, now) && a.city.equals(p.getOrDefault("city", ""))
						&& inClass(a, p.getOrDefault("class", "")) && (a.subject.contains(key) || a.content.contains(key)))
					found.add(a);
			found.sort(Comparator.comparingLong((Ad a) -> a.time).reversed());
			for (Ad a : page(found, num))
				rows.add(listRow(a, now));
			return list(rows);
		}
		case "getmsg.php": {
			if (ad == null)
				return "";
			ad.views++;
			int pl = 0;
			for (Comment c : comments)
				if (c.mid.equals(ad.mid))
					pl++;
			String info = "区域：" + ad.area + "  类别：" + className(ad.cls)
					+ (ad.price.isEmpty() ? "" : "  价格：" + ad.price) + (ad.size.isEmpty() ? "" : "  面积：" + ad.size)
					+ "  浏览：" + ad.views + "次";
			String contact = "联系人：" + ad.lxr + "  电话：" + ad.tel + (ad.qq.isEmpty() ? "" : "  QQ：" + ad.qq);
			rows.add(row("img", ad.img, "title", ad.subject, "time", TIME.format(Instant.ofEpochMilli(ad.time)),
					"msg", ad.content, "infomsg", info, "contentmsg", contact, "tel", ad.tel, "infopl", "" + pl));
			return json(rows);
		}
		case "getcomment.php": {
			List<Comment> found = new ArrayList<>();
			for (Comment c : comments)
				if (c.mid.equals(mid))
					found.add(c);
			found.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
			for (Comment c : page(found, num))
				rows.add(row("time", TIME.format(Instant.ofEpochMilli(c.time)), "cid", c.cid, "uid", c.owner,
						"content", c.content, "author", c.author, "authorid", c.authorid));
			return list(rows);
		}
		case "sendcomment.php": {
			String content = p.getOrDefault("content", "").trim();
			if (ad == null)
				return "信息不存在";
			if (content.isEmpty())
				return "评论内容不能为空";
			Comment c = new Comment();
			c.cid = "" + nextId++; c.mid = ad.mid; c.owner = ad.uid; c.content = content; c.time = now;
			c.authorid = user == null ? "" : user.uid; // not logged in: an anonymous comment
			c.author = user == null ? "" : user.name;
			c.subject = ad.subject;
			comments.add(c);
			return "ok";
		}
		case "getlogin.php": {
			User u = byName(p.getOrDefault("username", "").trim());
			boolean ok = u != null && u.password.equals(p.getOrDefault("password", ""));
			rows.add(ok ? userRow(u, ip) : row("bs", "fail", "uid", "", "img", "", "usename", "", "credit", ""));
			return json(rows);
		}
		case "getcode.php": {
			String tel = p.getOrDefault("tel", "").trim();
			if (tel.isEmpty() || byTel(tel) != null)
				return "no";
			String code = "" + (100000 + random.nextInt(900000));
			codes.put(tel, code);
			System.out.println("SMS to " + tel + ": " + code);
			return "ok";
		}
		case "getreg.php": {
			String tel = p.getOrDefault("tel", "").trim(), username = p.getOrDefault("username", "").trim();
			if (username.isEmpty()) // step 1: the SMS code
				return !tel.isEmpty() && p.getOrDefault("code", "").trim().equals(codes.get(tel)) ? "yes" : "no";
			String password = p.getOrDefault("password", "");
			if (password.isEmpty() || byName(username) != null || (!tel.isEmpty() && byTel(tel) != null)) {
				rows.add(row("bs", "fail", "uid", "", "img", "", "usename", "", "credit", ""));
				return json(rows);
			}
			User u = new User();
			u.uid = "" + nextId++; u.name = username; u.password = password; u.tel = tel;
			u.credit = "0"; u.img = "avatar.png";
			users.add(u);
			codes.remove(tel);
			rows.add(userRow(u, ip));
			return json(rows);
		}
		case "getuserinfo.php": {
			if (user == null) {
				rows.add(row("bs", "fail", "msg", "0", "pl", "0", "zd", "0", "sc", "0"));
				return json(rows);
			}
			int msg = 0, zd = 0, pl = 0, sc = 0;
			for (Ad a : ads)
				if (a.uid.equals(uid)) {
					msg++;
					if (isTop(a, now))
						zd++;
				}
			for (Comment c : comments)
				if (c.authorid.equals(uid))
					pl++;
			for (Fav f : favs)
				if (f.uid.equals(uid))
					sc++;
			rows.add(row("bs", "success", "msg", "" + msg, "pl", "" + pl, "zd", "" + zd, "sc", "" + sc));
			return json(rows);
		}
		case "sendpsw.php": {
			String nw = p.getOrDefault("new", "");
			if (user == null || nw.isEmpty() || !user.password.equals(p.getOrDefault("old", "")))
				return "0";
			user.password = nw;
			return "1";
		}
		case "getusermsg.php":
		case "getuserzd.php": {
			boolean zd = name.equals("getuserzd.php");
			List<Ad> found = new ArrayList<>();
			for (Ad a : ads)
				if (!uid.isEmpty() && a.uid.equals(uid) && (!zd || isTop(a, now)))
					found.add(a);
			found.sort(Comparator.comparingLong((Ad a) -> a.time).reversed());
			for (Ad a : page(found, num)) {
				Map<String, String> r = row("subject", a.subject, "classname", className(a.cls), "mid", a.mid, "sh", a.sh,
						"cityname", cityName(a.city), "time", DATE.format(Instant.ofEpochMilli(a.expire)), "viewnum", "" + a.views);
				if (zd) {
					r.put("istop", upto(a.top, now));
					r.put("index_istop", upto(a.indexTop, now));
					r.put("isred", upto(a.red, now));
				}
				rows.add(r);
			}
			return list(rows);
		}
		case "getpl.php": {
			List<Comment> found = new ArrayList<>();
			for (Comment c : comments)
				if (!uid.isEmpty() && c.authorid.equals(uid))
					found.add(c);
			found.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
			for (Comment c : page(found, num))
				rows.add(row("cid", c.cid, "subject", c.subject, "content", c.content, "msgid", c.mid, "sh", "1",
						"time", TIME.format(Instant.ofEpochMilli(c.time))));
			return list(rows);
		}
		case "delpl.php":
			return comments.removeIf(c -> !uid.isEmpty() && c.authorid.equals(uid) && c.cid.equals(p.get("cid")))
					? "ok" : "评论不存在或无权删除";
		case "getsc.php": {
			List<Fav> found = new ArrayList<>();
			for (Fav f : favs)
				if (f.uid.equals(uid))
					found.add(f);
			found.sort(Comparator.comparingLong((Fav f) -> f.time).reversed());
			for (Fav f : page(found, num))
				rows.add(row("id", f.id, "title", f.title, "mid", f.mid, "time", TIME.format(Instant.ofEpochMilli(f.time))));
			return list(rows);
		}
		case "sendsc.php": {
			if (user == null)
				return "请先登录";
			if (ad == null)
				return "信息不存在";
			for (Fav f : favs)
				if (f.uid.equals(uid) && f.mid.equals(mid))
					return "已经收藏过该信息了";
			Fav f = new Fav();
			f.id = "" + nextId++; f.uid = uid; f.mid = mid; f.time = now;
			f.title = p.getOrDefault("title", "").isEmpty() ? ad.subject : p.get("title");
			favs.add(f);
			return "ok";
		}
		case "delsc.php":
			if (user == null)
				return "请先登录";
			return favs.removeIf(f -> f.uid.equals(uid) && f.mid.equals(mid)) ? "ok" : "没有收藏该信息";
		case "sendjb.php":
			if (ad == null)
				return "信息不存在";
			reports.add(new String[] { uid, mid });
			return "ok";
		case "sendmsginfo.php": {
			if (ad == null || user == null || !ad.uid.equals(uid))
				return "no";
			switch (p.getOrDefault("t", "")) {
			case "sx": // refresh: once in 12 hours
				if (now - ad.time < 12 * HOUR)
					return "ad";
				ad.time = now;
				return "ok";
			case "yq": // extend by 30 days
				ad.expire = Math.max(ad.expire, now) + 30 * DAY;
				return "ok";
			case "del":
				ads.remove(ad);
				favs.removeIf(f -> f.mid.equals(mid));
				return "ok";
			default:
				return "no";
			}
		}
		case "sendmsg.php": {
			Ad a = new Ad();
			a.mid = "" + nextId++; a.uid = uid; a.city = p.getOrDefault("city", "").trim();
			a.cls = p.getOrDefault("class", "").trim();
			if (!edit(a, p) || a.city.isEmpty() || a.cls.isEmpty())
				return "信息不完整";
			String days = p.getOrDefault("yxq", "").replaceAll("[^0-9]", "");
			a.price = ""; a.size = ""; a.zj = ""; a.sh = "1"; a.time = now;
			a.expire = now + (days.isEmpty() ? 30 : Long.parseLong(days)) * DAY;
			ads.add(a);
			return "ok";
		}
		case "getmsgedit.php":
			if (ad == null || user == null || !ad.uid.equals(uid))
				return "";
			rows.add(row("img", ad.img, "subject", ad.subject, "content", ad.content, "lxr", ad.lxr, "tel", ad.tel,
					"area", ad.area, "qq", ad.qq));
			return json(rows);
		case "updatemsg.php": {
			if (ad == null || user == null || !ad.uid.equals(uid))
				return "no";
			Ad copy = new Ad();
			if (!edit(copy, p))
				return "信息不完整";
			ad.subject = copy.subject; ad.content = copy.content; ad.tel = copy.tel; ad.lxr = copy.lxr;
			ad.qq = copy.qq; ad.email = copy.email; ad.area = copy.area; ad.img = copy.img;
			return "ok";
		}
		case "getupdate.php":
			rows.add(row("verCode", System.getProperty("zcf.verCode", "1")));
			return json(rows);
		case "uploadimg.php": { // CameraActivity: field uploadedfile, the name comes in "info"
			if (file == null || !"uploadedfile".equals(p.get("@file")))
				return "ERROR no uploadedfile";
			String info = p.getOrDefault("info", "");
			String n = info.matches("[A-Za-z0-9._-]{1,80}") ? info : "cam" + nextId++ + ".jpg";
			pictures.put(n, file);
			return "OK " + n;
		}
		case "app_upload.php": { // Config.uploadimg: field uploadfile, answers the stored name
			if (file == null || !"uploadfile".equals(p.get("@file")))
				return "ERROR";
			String n = "up" + nextId++ + ".jpg";
			pictures.put(n, file);
			return n;
		}
		default:
			return "unknown " + name;
		}
	}

	/** Fills an ad's editable fields from a sendmsg/updatemsg form; false when a required one is empty. */
	private static boolean edit(Ad a, Map<String, String> p) {
		a.subject = p.getOrDefault("title", "").trim(); a.content = p.getOrDefault("msg", "").trim();
		a.tel = p.getOrDefault("tel", "").trim(); a.lxr = p.getOrDefault("lxr", "").trim();
		a.qq = p.getOrDefault("qq", "").trim(); a.email = p.getOrDefault("email", "").trim();
		a.area = p.getOrDefault("area", "").trim();
		List<String> img = new ArrayList<>();
		for (int i = 1; i <= 5; i++)
			img.addAll(names(p.getOrDefault("img" + i, "")));
		a.img = String.join(",", img);
		return !a.subject.isEmpty() && !a.content.isEmpty();
	}

	// ---------------------------------------------------------------- helpers

	private User user(String uid) {
		for (User u : users)
			if (!uid.isEmpty() && u.uid.equals(uid))
				return u;
		return null;
	}

	private User byName(String name) {
		for (User u : users)
			if (!name.isEmpty() && u.name.equals(name))
				return u;
		return null;
	}

	private User byTel(String tel) {
		for (User u : users)
			if (u.tel.equals(tel))
				return u;
		return null;
	}

	private Ad ad(String mid) {
		for (Ad a : ads)
			if (a.mid.equals(mid))
				return a;
		return null;
	}

	private String className(String id) {
		for (String[] c : classes)
			if (c[1].equals(id))
				return c[2];
		return "";
	}

	private String cityName(String id) {
		for (String[] c : cities)
			if (c[0].equals(id))
				return c[1];
		return "";
	}

	/** cls is the ad's class or its parent; empty means any class. */
	private boolean inClass(Ad a, String cls) {
		if (cls.isEmpty() || a.cls.equals(cls))
			return true;
		for (String[] c : classes)
			if (c[1].equals(a.cls) && c[0].equals(cls))
				return true;
		return false;
	}

	/** SxActivity's filter "area,lprice,mprice,lmiax,mmiax,keyword"; empty parts are ignored. */
	static boolean sx(Ad a, String sx) {
		String[] f = Arrays.copyOf(sx.split(",", 6), 6);
		for (int i = 0; i < 6; i++)
			f[i] = f[i] == null ? "" : f[i].trim();
		if (!f[0].isEmpty() && !f[0].equals(a.area))
			return false;
		if (!range(a.price, f[1], f[2]) || !range(a.size, f[3], f[4]))
			return false;
		return f[5].isEmpty() || a.subject.contains(f[5]) || a.content.contains(f[5]);
	}

	static boolean range(String value, String lo, String hi) {
		if (lo.isEmpty() && hi.isEmpty())
			return true;
		try {
			double v = Double.parseDouble(value);
			return (lo.isEmpty() || v >= Double.parseDouble(lo)) && (hi.isEmpty() || v <= Double.parseDouble(hi));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static boolean visible(Ad a, long now) {
		return "1".equals(a.sh) && a.expire > now;
	}

	static boolean isTop(Ad a, long now) {
		return a.top > now || a.indexTop > now;
	}

	static String upto(long until, long now) {
		return until > now ? "至" + DATE.format(Instant.ofEpochMilli(until)) : "无";
	}

	static Map<String, String> listRow(Ad a, long now) {
		return row("img", a.img, "subject", a.subject, "content", a.content, "mid", a.mid,
				"time", TIME.format(Instant.ofEpochMilli(a.time)), "top", a.top > now || a.indexTop > now ? "置顶" : "",
				"zj", a.zj);
	}

	private Map<String, String> userRow(User u, String ip) {
		return row("bs", "success", "uid", u.uid, "img", ip + "/" + u.img, "usename", u.name, "credit", u.credit);
	}

	static <T> List<T> page(List<T> l, int num) {
		return num >= l.size() ? new ArrayList<>() : l.subList(num, Math.min(l.size(), num + PAGE));
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	/** A list page: a JSON array, or the text null when the page is empty. */
	static String list(List<Map<String, String>> rows) {
		return rows.isEmpty() ? "null" : json(rows);
	}

	static String json(List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> r : rows) {
			sb.append(sb.length() > 1 ? ",{" : "{");
			boolean first = true;
			for (Map.Entry<String, String> e : r.entrySet()) {
				sb.append(first ? "" : ",");
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				quote(sb, e.getValue());
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
