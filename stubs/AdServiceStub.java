/*
 * A plain stand-in, not the real servers, for the three ad services the client calls, on
 * 127.0.0.1: the ad server (a POST: it reads the request that ServerSession.write builds, logs the
 * stat events it carries and answers with a plan and the ads of stubs/ads.txt, plus the MP-PID and
 * MP-LNK headers), the settings update (GET .../up_update.xml: the app's bundled settings with the
 * announced resourceVersion) and content pages such as the content preferences (any other GET: an
 * HTML page that shows the parameters it got).
 * Run from the project's folder: java stubs/AdServiceStub.java [port, 8765] [ads file, stubs/ads.txt]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class AdServiceStub implements Runnable {
	private final ServerSocket socket;
	private final File ads;
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private volatile int updateVersion = 2;
	private volatile boolean updateDelete;
	private int sessions;

	private AdServiceStub(int port, File ads) throws IOException {
		this.socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
		this.ads = ads;
	}

	public static void main(String[] args) throws IOException {
		AdServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "stubs/ads.txt"));
		System.out.println("ad services stand-in on 127.0.0.1:" + stub.socket.getLocalPort());
	}

	public static AdServiceStub start(int port, File ads) throws IOException {
		AdServiceStub stub = new AdServiceStub(port, ads);
		new Thread(stub, "AdServiceStub").start();
		return stub;
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** What the stand-in logged so far: one line a sync, a stat event or a page. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** The settings version that MP-LNK announces, and whether it tells the client to delete its stored settings. */
	public void setUpdate(int version, boolean delete) {
		updateVersion = version;
		updateDelete = delete;
	}

	private void log(String line) {
		log.add(line);
		System.out.println("[stub] " + line);
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				serve(s);
			} catch (IOException e) {
				if (!socket.isClosed()) {
					System.err.println("[stub] " + e);
				}
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		in.readFully(body);
		String target = request.length > 1 ? request[1] : "/";
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));

		Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] reply;
		String type;
		if ("POST".equals(request[0])) {
			reply = sync(query, body, headers);
			type = "binary/data";
		} else if (path.endsWith("up_update.xml")) {
			reply = settings();
			type = "text/xml";
			log("settings version=" + updateVersion);
		} else {
			StringBuilder page = new StringBuilder("<html><body><h1>" + path + "</h1>");
			for (Map.Entry<String, String> e : query.entrySet()) {
				page.append("<p>").append(e.getKey()).append(" = ").append(e.getValue()).append("</p>");
			}
			reply = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
			type = "text/html";
			log("page " + path + " " + query);
		}
		OutputStream out = s.getOutputStream();
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
		// lower-case names, as HTTP allows: the client looks its headers up that way
		for (Map.Entry<String, String> e : headers.entrySet()) {
			head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		head.append("content-type: ").append(type).append("\r\ncontent-length: ").append(reply.length).append("\r\nconnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(reply);
		out.flush();
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** Reads the client's request, logs it and its events, and writes the plan and the ads. */
	private byte[] sync(Map<String, String> query, byte[] body, Map<String, String> headers) throws IOException {
		DataInputStream r = new DataInputStream(new ByteArrayInputStream(body));
		r.readShort();
		r.readInt();
		byte[] phone = new byte[r.readUnsignedByte()];
		r.readFully(phone);
		r.readInt();
		r.readInt();
		r.readInt();
		r.readShort();
		r.readLong();
		r.readFully(new byte[26]);
		int held = r.readShort();
		for (int i = 0; i < held; i++) {
			r.readInt();
			r.readShort();
		}
		int events = r.readShort();
		log("sync " + query + " phone=" + new String(phone, StandardCharsets.UTF_8) + " held=" + held + " events=" + events);
		for (int i = 0; i < events; i++) {
			int adId = r.readInt();
			r.readShort();
			int node = r.readInt();
			int parent = r.readInt();
			r.readInt();
			int duration = r.readShort();
			byte[] payload = new byte[r.readShort()];
			r.readFully(payload);
			log("event ad=" + adId + " node=" + node + " parent=" + parent + " duration=" + duration + " payload=" + new String(payload, StandardCharsets.UTF_8));
		}

		String ticket;
		synchronized (this) {
			ticket = String.format("T%09d", ++sessions);
		}
		headers.put("mp-pid", "42");
		headers.put("mp-lnk", "type=resource&version=" + updateVersion + "&delete=" + updateDelete + "&url="
				+ URLEncoder.encode("http://127.0.0.1:" + socket.getLocalPort() + "/usc/up_update.xml", "UTF-8"));

		List<List<String[]>> adList = readAds();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1); // plan version
		out.writeShort(20); // format
		out.writeByte(1); // startOffset
		out.write(new byte[] { 3, 0, 0 }); // report time of day
		out.writeShort(3); // maxAttempts
		out.writeShort(600); // retry delay, seconds
		try {
			out.write(MessageDigest.getInstance("SHA-256").digest(("client:" + new String(phone, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)), 0, 16);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		out.write(ticket.getBytes(StandardCharsets.US_ASCII));
		out.writeByte(0); // no label: the client keeps its own address
		out.writeInt(1); // total
		out.writeShort(1); // counter
		out.writeShort(1); // one daily report rule: type 1, every day, at 03:00
		out.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 1 });
		out.writeShort(1);
		out.writeShort(adList.size());
		long now = System.currentTimeMillis() / 1000L;
		for (List<String[]> ad : adList) {
			writeAd(out, ad, now);
		}
		out.writeInt(0);
		return bytes.toByteArray();
	}

	/** The ads file as lists of lines, each line split into its fields; an ad's list starts with its "ad" line. */
	private List<List<String[]>> readAds() throws IOException {
		List<List<String[]>> list = new ArrayList<List<String[]>>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ads), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("ad|")) {
					list.add(new ArrayList<String[]>());
				}
				if (!line.startsWith("#") && line.trim().length() > 0) {
					list.get(list.size() - 1).add(line.split("\\|"));
				}
			}
		}
		return list;
	}

	private static String field(String[] line, String name) {
		for (String f : line) {
			if (f.startsWith(name + "=")) {
				return f.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static int intField(String[] line, String name) {
		String v = field(line, name);
		return v == null ? 0 : Integer.parseInt(v);
	}

	/** An AdSequence record: due a minute ago, ending in a week, entry node 1. */
	private static void writeAd(DataOutputStream out, List<String[]> ad, long now) throws IOException {
		out.writeInt(1);
		out.writeInt(intField(ad.get(0), "id"));
		out.writeShort(intField(ad.get(0), "variant"));
		out.writeInt((int) (now - 60));
		out.writeInt((int) (now + 7 * 86400));
		out.write(new byte[7]); // start and end times of day, priority
		out.writeInt(1); // entry node
		out.writeInt(0); // cache id
		out.writeInt(1); // active node
		List<Integer> nodes = new ArrayList<Integer>();
		for (int i = 1; i < ad.size(); i++) {
			if ("node".equals(ad.get(i)[0])) {
				nodes.add(i);
			}
		}
		out.writeShort(nodes.size());
		for (int n = 0; n < nodes.size(); n++) {
			int first = nodes.get(n);
			int end = n + 1 < nodes.size() ? nodes.get(n + 1) : ad.size();
			String[] node = ad.get(first);
			out.writeInt(intField(node, "id"));
			out.writeByte(intField(node, "type"));
			out.writeShort(intField(node, "delay"));
			List<byte[]> items = new ArrayList<byte[]>();
			if (field(node, "image") != null) { // first: banners show an entry node's first record
				items.add(item(2, 1, png(field(node, "image"))));
			}
			if (field(node, "params") != null) {
				items.add(item(7, 0, field(node, "params").getBytes(StandardCharsets.UTF_8)));
			}
			if (field(node, "title") != null) {
				items.add(item(6, 3, field(node, "title").getBytes(StandardCharsets.UTF_8)));
			}
			if (field(node, "text") != null) {
				items.add(item(6, 4, field(node, "text").getBytes(StandardCharsets.UTF_8)));
			}
			if (field(node, "caption") != null) {
				items.add(item(9, 0, field(node, "caption").getBytes(StandardCharsets.UTF_8)));
			}
			if (field(node, "phone") != null) {
				items.add(item(1, 0, field(node, "phone").getBytes(StandardCharsets.UTF_8)));
			}
			if (field(node, "url") != null) {
				items.add(item(4, 0, field(node, "url").getBytes(StandardCharsets.UTF_8)));
			}
			out.writeByte(items.size());
			for (int i = 0; i < items.size(); i++) {
				out.writeInt(i);
				out.write(items.get(i));
			}
			out.writeByte(end - first - 1);
			for (int i = first + 1; i < end; i++) {
				byte[] text = field(ad.get(i), "text").getBytes(StandardCharsets.UTF_8);
				out.writeByte(intField(ad.get(i), "code"));
				out.writeByte(text.length);
				out.write(text);
				out.writeInt(intField(ad.get(i), "to"));
			}
		}
	}

	/** A TypedMessage after its sequence number: type, subtype, then an int length for images, a byte length otherwise. */
	private static byte[] item(int type, int subtype, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeByte(subtype);
		if (type == 2) {
			out.writeInt(data.length);
		} else {
			out.writeByte(data.length);
		}
		out.write(data);
		return bytes.toByteArray();
	}

	/** A 96x64 PNG of one colour, given as rrggbb. */
	public static byte[] png(String colour) throws IOException {
		int rgb = Integer.parseInt(colour, 16);
		int w = 96, h = 64;
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** The app's bundled settings, announcing the update's version. */
	private byte[] settings() throws IOException {
		File bundled = new File("src/main/res/raw/resources.xml");
		String xml = new String(Files.readAllBytes(bundled.toPath()), StandardCharsets.UTF_8);
		return xml.replaceFirst("(<setting name=\"resourceVersion\">)[^<]*", "$1" + updateVersion).getBytes(StandardCharsets.UTF_8);
	}
}
