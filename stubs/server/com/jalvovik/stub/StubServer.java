/*
 * Stand-in for the app's servers: the forecast and analysis servers, the signup server, the
 * notification feed, the Graph API (friends and their pictures), the radio stream and the
 * connectivity check page. The app reaches it through its HTTP proxy setting
 * (http.proxyHost/http.proxyPort), so each request line carries the absolute URL and the reply is
 * chosen by host and path. Replies are computed from the request and the files in stubs/data.
 * A plain ServerSocket is used because the JDK's com.sun.net.httpserver refuses a request for
 * "http://www.rediff.com" (empty path, no context matches), which is what the launch check sends.
 * An https request comes as CONNECT: the tunnel is answered with TLS under a certificate for the
 * signup server, made by the JDK's keytool once per JVM; start() makes that JVM trust it, as a
 * device trusts its servers' certificates. The signup server takes registrations over TLS only.
 * Run alone from the project root: java stubs/server/com/jalvovik/stub/StubServer.java [port]
 */
package com.jalvovik.stub;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
	/** Sign names as the app spells them, in the app's order (Aries first). */
	static final String[] SIGNS = { "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra",
			"Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces" };
	/** Last day of each month (January first) that still belongs to the earlier sign. */
	static final int[] LIMITS = { 19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21 };
	static final String XML = "text/xml; charset=UTF-8";
	static final String TEXT = "text/plain; charset=UTF-8";

	private final ServerSocket mSocket;
	private final ExecutorService mPool;
	private final Thread mAcceptThread;
	private final File mData = new File(System.getProperty("stub.data", "stubs/data"));
	/** Registered users of this instance: {uid, email, mobile}. */
	private final List<String[]> mUsers = new ArrayList<>();
	private byte[] mAudio;

	/** An HTTP error reply, thrown from the request handlers. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int mCode;
		Fail(int code, String message) { super(message); mCode = code; }
	}

	/** One reply: status, content type, body and an optional Location header. */
	static class Reply {
		int mCode = 200;
		String mType;
		byte[] mBody;
		String mLocation;
		Reply(String type, byte[] body) { mType = type; mBody = body; }
		Reply(int code, String type, String body) { this(type, body.getBytes(StandardCharsets.UTF_8)); mCode = code; }
	}

	private StubServer(int port) throws IOException {
		mSocket = new ServerSocket();
		mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		mPool = Executors.newFixedThreadPool(4, r -> daemon(new Thread(r, "stub-server")));
		mAcceptThread = daemon(new Thread(() -> {
			while (!mSocket.isClosed()) {
				try {
					Socket s = mSocket.accept();
					mPool.execute(() -> serve(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stub-accept"));
		mAcceptThread.start();
	}

	static Thread daemon(Thread t) {
		t.setDaemon(true);
		return t;
	}

	/** Starts a server on localhost; port 0 takes a free port. */
	public static StubServer start(int port) {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
			return new StubServer(port);
		} catch (IOException | GeneralSecurityException e) { throw new IllegalStateException(e); }
	}

	/** Built by the first call of tls(), then reused for every tunnel. */
	private static SSLContext sTls;

	/**
	 * TLS with the signup server's certificate, trusting it too. The key store is made once per
	 * JVM (its path kept in the stub.keystore property), so every server of the JVM shares it.
	 */
	static synchronized SSLContext tls() throws IOException, GeneralSecurityException {
		if (sTls != null)
			return sTls;
		String path = System.getProperty("stub.keystore");
		if (path == null) {
			File dir = Files.createTempDirectory("stub-tls").toFile();
			dir.deleteOnExit();
			File store = new File(dir, "stub.p12");
			store.deleteOnExit();
			path = store.getPath();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "EC", "-alias", "stub", "-dname", "CN=auth.signup.example", "-ext", "SAN=dns:auth.signup.example",
					"-validity", "30", "-storetype", "PKCS12", "-keystore", path, "-storepass", "stubpass")
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (p.waitFor() != 0)
					throw new IOException("keytool: " + out);
			} catch (InterruptedException e) { throw new IOException(e); }
			System.setProperty("stub.keystore", path);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) { keys.load(in, "stubpass".toCharArray()); }
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "stubpass".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trusted);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sTls = ctx;
	}

	public int port() { return mSocket.getLocalPort(); }

	public void stop() {
		try { mSocket.close(); } catch (IOException e) { /* already closed */ }
		mPool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("StubServer listening on port " + server.port() + "; its certificate is in "
				+ System.getProperty("stub.keystore") + " (PKCS12, password stubpass)");
		server.mAcceptThread.join();
	}

	/** Answers one connection and closes it. */
	private void serve(Socket s) {
		try (Socket sock = s) {
			answer(sock, false);
		} catch (IOException e) {
			// client went away
		}
	}

	/** Reads one request (request line and headers) and answers it; a CONNECT goes on in TLS. */
	private void answer(Socket sock, boolean secure) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
		String line = in.readLine();
		if (line == null)
			return;
		String hostHeader = null;
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
			if (h.regionMatches(true, 0, "Host:", 0, 5))
				hostHeader = h.substring(5).trim();
		if (!secure && line.startsWith("CONNECT ")) {
			sock.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			try {
				SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(sock, null, sock.getPort(), false);
				tunnel.setUseClientMode(false);
				answer(tunnel, true);
				tunnel.close();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			return;
		}
		Reply reply;
		try {
			reply = route(line, hostHeader, secure);
		} catch (Fail f) {
			reply = new Reply(f.mCode, TEXT, f.getMessage());
		} catch (Exception e) {
			reply = new Reply(500, TEXT, "Stub error: " + e);
		}
		OutputStream out = sock.getOutputStream();
		String head = "HTTP/1.1 " + reply.mCode + " " + reason(reply.mCode) + "\r\n"
				+ (reply.mLocation == null ? "" : "Location: " + reply.mLocation + "\r\n")
				+ "Content-Type: " + reply.mType + "\r\nContent-Length: " + reply.mBody.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(reply.mBody);
		out.flush();
	}

	static String reason(int code) {
		return code == 200 ? "OK" : code == 302 ? "Found" : code == 400 ? "Bad Request" : code == 403 ? "Forbidden" : code == 404 ? "Not Found" : "Error";
	}

	/**
	 * Splits the request target into host, path and query. The target is everything between the
	 * method and the trailing " HTTP/x.y", trimmed, so a raw space the app leaves in a value (the
	 * signup dob) does no harm. A relative target takes its host from the Host header.
	 */
	private Reply route(String requestLine, String hostHeader, boolean secure) throws IOException {
		int first = requestLine.indexOf(' ');
		int last = requestLine.lastIndexOf(" HTTP/");
		if (first < 0 || last <= first)
			throw new Fail(400, "Bad request line");
		String target = requestLine.substring(first + 1, last).trim();
		String host = hostHeader == null ? "" : hostHeader;
		if (target.regionMatches(true, 0, "http://", 0, 7)) {
			host = target.substring(7).replaceFirst("[/?].*", "");
			target = target.substring(7 + host.length());
		}
		host = host.replaceFirst(":\\d+$", "").toLowerCase();
		int qi = target.indexOf('?');
		String path = qi < 0 ? target : target.substring(0, qi);
		if (path.isEmpty())
			path = "/";
		Map<String, String> q = query(qi < 0 ? null : target.substring(qi + 1));
		String where = host + path;

		if (host.equals("www.rediff.com"))
			return new Reply(200, "text/html; charset=UTF-8", "<html><head><title>" + host + "</title></head><body>Page " + esc(path) + " is online.</body></html>");
		if (where.equals("astro.example/getastrospeaks.php") || where.equals("astro.service.example/getastrospeaks.php"))
			return speaks(q);
		if (path.equals("/getastrodetails.php") && (host.equals("astro.example") || host.equals("astro.content.example") || host.equals("horoscope-service.example")))
			return details(host, q);
		if (where.equals("astro.service.example/GetNotification.php"))
			return notification();
		if (host.equals("astro.service.example") && path.matches("/thumbs/[^/]+\\.png")) {
			String id = path.substring(8, path.length() - 4);
			if (find("notifications.txt", 1, id) == null)
				throw new Fail(404, "Unknown notification: " + id);
			return png(id);
		}
		if (where.equals("auth.signup.example/register.php") && !secure)
			throw new Fail(403, "Registrations are taken over https only");
		if (where.equals("auth.signup.example/register.php"))
			return register(q);
		if (host.equals("graph.facebook.com"))
			return graph(path, q);
		if (where.equals("radio.astrology.fm/;livestream.mp3"))
			return new Reply("audio/wav", audio());
		throw new Fail(404, "Unknown address: " + where);
	}

	/** getastrospeaks.php: the sign's forecast for the period, in an sps element. */
	private Reply speaks(Map<String, String> q) throws IOException {
		String type = need(q, "type");
		String[] row = find("forecasts.txt", 0, signName(need(q, "key")), type);
		if (row == null)
			throw new Fail(404, "Unknown period: " + type);
		return xml("<R><key>" + row[0] + "</key><type>" + row[1] + "</type><sps>" + esc(row[2]) + "</sps></R>");
	}

	/** getastrodetails.php: each host answers its own types. */
	private Reply details(String host, Map<String, String> q) throws IOException {
		String type = need(q, "type").toLowerCase();
		if (host.equals("astro.example") && (type.equals("zodiac") || type.equals("birthday"))) {
			String date = need(q, "birthDate");
			String sign = SIGNS[signOf(date)];
			String[] row = find("signs.txt", 0, sign);
			if (row == null)
				throw new Fail(404, "No profile for " + sign);
			String shown = date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4);
			return item(type, shown, sign, type.equals("zodiac") ? row[1] : row[2]);
		}
		if (host.equals("astro.example") && type.equals("sensex")) {
			List<String> lines = lines("nifty.txt");
			if (lines.isEmpty())
				throw new Fail(404, "No prediction");
			LocalDate today = LocalDate.now();
			String date = today.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
			return item(type, date, "", date + ":" + lines.get(today.getDayOfYear() % lines.size()));
		}
		if (host.equals("astro.content.example") && type.equals("vastutips")) {
			String key = need(q, "key");
			List<String> tips = texts("vastu.txt", key);
			if (tips.isEmpty())
				throw new Fail(404, "Unknown key: " + key);
			return item(type, key.toUpperCase(), "", String.join("\n", tips));
		}
		if (host.equals("horoscope-service.example")) {
			String[] names = type.equals("boss-emp") ? new String[] { "boss", "employee" }
					: type.equals("saas-bahu") ? new String[] { "saas", "bahu" }
					: type.equals("mobile-num") ? new String[] { "name", "cell" }
					: type.equals("vehicle-num") ? new String[] { "name", "vehicle" } : null;
			if (names != null) {
				String a = need(q, names[0]);
				String b = need(q, names[1]);
				List<String> texts = texts("analysis.txt", type);
				if (texts.isEmpty())
					throw new Fail(404, "No analysis for " + type);
				return item(type, a, b, texts.get(number(a + b) % texts.size()));
			}
		}
		throw new Fail(404, "Unknown type: " + type);
	}

	/** GetNotification.php: the notification with the newest stamp. */
	private Reply notification() throws IOException {
		String[] newest = rows("notifications.txt").stream().max(Comparator.comparing((String[] r) -> r[0]))
				.orElseThrow(() -> new Fail(404, "No notification"));
		return xml("<N><ID>" + esc(newest[1]) + "</ID><EID>" + esc(newest[2]) + "</EID><TY>" + esc(newest[3])
				+ "</TY><T>" + esc(newest[4]) + "</T><TN>http://astro.service.example/thumbs/" + esc(newest[1])
				+ ".png</TN><S>" + esc(newest[0]) + "</S></N>");
	}

	/** register.php: refuses a missing value or an email or mobile already registered here. */
	private Reply register(Map<String, String> q) {
		String error = "signup".equalsIgnoreCase(q.get("action")) ? null : "Unknown action";
		for (String name : new String[] { "name", "email", "mobile", "dob" })
			if (error == null && (q.get(name) == null || q.get(name).isEmpty()))
				error = "Missing value: " + name;
		synchronized (mUsers) {
			for (String[] user : mUsers)
				if (error == null)
					error = user[1].equalsIgnoreCase(q.get("email")) ? "Email already registered"
							: user[2].equals(q.get("mobile")) ? "Mobile number already registered" : null;
			if (error != null)
				return xml("<R><S>Error</S><M>" + esc(error) + "</M></R>");
			String uid = Integer.toString(1001 + mUsers.size());
			mUsers.add(new String[] { uid, q.get("email"), q.get("mobile") });
			return xml("<R><S>OK</S><uid>" + uid + "</uid></R>");
		}
	}

	/** Graph API: me/friends, ID/picture (a redirect) and the pictures it points to. */
	private Reply graph(String path, Map<String, String> q) throws IOException {
		if (path.equals("/me/friends")) {
			String fields = q.containsKey("fields") ? q.get("fields") : "name";
			StringBuilder json = new StringBuilder("{\"data\":[");
			for (String[] row : rows("friends.txt")) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(jsonEsc(row[0])).append('"');
				if (fields.contains("name"))
					json.append(",\"name\":\"").append(jsonEsc(row[1])).append('"');
				if (fields.contains("birthday") && !row[2].isEmpty())
					json.append(",\"birthday\":\"").append(jsonEsc(birthday(row[2]))).append('"');
				json.append('}');
			}
			return new Reply(200, "application/json; charset=UTF-8", json.append("]}").toString());
		}
		String[] parts = path.substring(1).split("/");
		if (parts.length == 2 && parts[1].equals("picture") && find("friends.txt", 0, parts[0]) != null) {
			Reply r = new Reply(302, TEXT, "");
			r.mLocation = "http://graph.facebook.com/pictures/" + parts[0] + ".png";
			return r;
		}
		if (parts.length == 2 && parts[0].equals("pictures") && parts[1].endsWith(".png")) {
			String id = parts[1].substring(0, parts[1].length() - 4);
			if (find("friends.txt", 0, id) != null)
				return png(id);
		}
		throw new Fail(404, "Unknown friend or path: " + path);
	}

	/** "+N" or "+N/YYYY" is today plus N days as MM/dd (with the year); other values pass as they are. */
	static String birthday(String value) {
		if (!value.startsWith("+"))
			return value;
		int slash = value.indexOf('/');
		LocalDate d = LocalDate.now().plusDays(Integer.parseInt(value.substring(1, slash < 0 ? value.length() : slash)));
		return d.format(DateTimeFormatter.ofPattern("MM/dd")) + (slash < 0 ? "" : value.substring(slash));
	}

	/** Index into SIGNS of a ddMMyyyy date, with the app's sign limits. */
	static int signOf(String date) {
		try {
			int day = Integer.parseInt(date.substring(0, 2)), month = Integer.parseInt(date.substring(2, 4));
			if (!date.matches("\\d{8}") || LocalDate.of(Integer.parseInt(date.substring(4)), month, day) == null)
				throw new DateTimeException(date);
			return (month + (day <= LIMITS[month - 1] ? 8 : 9)) % 12;
		} catch (RuntimeException e) {
			throw new Fail(400, "Bad birthDate: " + date);
		}
	}

	static String signName(String key) {
		for (String s : SIGNS)
			if (s.equalsIgnoreCase(key))
				return s;
		throw new Fail(404, "Unknown sign: " + key);
	}

	/** Letters count a=1..z=26 and digits their value; the sum is reduced to one digit. */
	static int number(String text) {
		int n = 0;
		for (char c : text.toLowerCase().toCharArray())
			n += c >= 'a' && c <= 'z' ? c - 'a' + 1 : c >= '0' && c <= '9' ? c - '0' : 0;
		while (n > 9)
			n = n / 10 + n % 10;
		return n;
	}

	/** A small solid square PNG whose colour comes from the id. */
	static Reply png(String id) throws IOException {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		int rgb = id.hashCode() & 0xFFFFFF;
		for (int i = 0; i < 2500; i++)
			img.setRGB(i % 50, i / 50, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply("image/png", out.toByteArray());
	}

	/** Four seconds of a 440 Hz tone as a 16-bit mono 22050 Hz WAV (about 176 KB). */
	private synchronized byte[] audio() {
		if (mAudio == null) {
			int rate = 22050, samples = rate * 4, size = samples * 2;
			ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
			b.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes());
			b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
					.putShort((short) 2).putShort((short) 16);
			b.put("data".getBytes()).putInt(size);
			for (int i = 0; i < samples; i++)
				b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
			mAudio = b.array();
		}
		return mAudio;
	}

	static Reply item(String t, String p1, String p2, String c) {
		return xml("<I><T>" + esc(t) + "</T><P1>" + esc(p1) + "</P1><P2>" + esc(p2) + "</P2><C>" + esc(c) + "</C></I>");
	}
	static Reply xml(String body) {
		return new Reply(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	static String need(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.isEmpty())
			throw new Fail(400, "Missing value: " + name);
		return v;
	}

	/** Query values are URL-decoded where they decode, else taken as sent, and trimmed. */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				m.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)).trim());
			}
		return m;
	}
	static String decode(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	/** Data file lines, without blank lines and # comments. */
	private List<String> lines(String file) throws IOException {
		return Files.readAllLines(new File(mData, file).toPath(), StandardCharsets.UTF_8).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
	}

	private List<String[]> rows(String file) throws IOException {
		return lines(file).stream().map(l -> l.split("\\|", -1)).collect(Collectors.toList());
	}

	/** Second fields of the rows whose first field is key, ignoring case, in file order. */
	private List<String> texts(String file, String key) throws IOException {
		return rows(file).stream().filter(r -> r[0].equalsIgnoreCase(key)).map(r -> r[1]).collect(Collectors.toList());
	}

	/** First row whose fields from index start on equal the keys, ignoring case; null if none. */
	private String[] find(String file, int start, String... keys) throws IOException {
		for (String[] row : rows(file)) {
			boolean match = row.length >= start + keys.length;
			for (int i = 0; match && i < keys.length; i++)
				match = row[start + i].equalsIgnoreCase(keys[i]);
			if (match)
				return row;
		}
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	static String jsonEsc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
