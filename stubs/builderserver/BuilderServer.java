/*
 * Stand-in for the builder web service (the server the app downloads its apps from). It is not
 * the real service: a small HTTP server on 127.0.0.1 that answers the calls the app makes from
 * the data files under stubs/builderserver/data/:
 *   apps/<appID>.json   one app each: the config JSON the app receives ("config", "sections",
 *                       "sections_startup", "sections_off") plus a "builder" object the server
 *                       keeps to itself (email, hash, template name, login module users).
 *   files/<name>/       a plug-in page folder, served as <name>.zip by m=getFile.
 *   contents/<id>.json  a content, served by m=getContent.
 * "{server}" in any data file becomes the server's base URL when served.
 * Calls are routed by the "m" parameter whatever the path is; without "m", a path with a
 * "/w<width>/" segment is the image renderer, "*.wav" a generated tone and "/files/..." a file.
 */
package builderserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BuilderServer {

	private static final Pattern RENDER = Pattern.compile("/w(\\d+)/(.*)");
	private static final Pattern SIZE_HINT = Pattern.compile("-(\\d+)x(\\d+)\\.[a-zA-Z]+$");

	private final File dataDir;
	private HttpServer server;
	private String baseUrl;
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public BuilderServer() {
		this(new File("stubs/builderserver/data"));
	}

	public BuilderServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts on 127.0.0.1 (port 0: a free port) and returns the base URL "http://127.0.0.1:PORT". */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return baseUrl;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** Every m=eventRegister call, as its parameters. */
	public List<Map<String, String>> getEvents() {
		return new ArrayList<Map<String, String>>(events);
	}

	/** Every m=registerDevice call (push token registration), as its parameters. */
	public List<Map<String, String>> getDevices() {
		return new ArrayList<Map<String, String>>(devices);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			String m = p.get("m");
			System.out.println("BuilderServer - " + (m != null ? "m=" + m : path));
			if ("getFile".equals(m)) {
				send(ex, 200, "application/zip", file(p.get("file")));
				return;
			} else if (m != null) {
				send(ex, 200, "application/json", call(m, p).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Matcher r = RENDER.matcher(path);
			if (r.find()) {
				send(ex, 200, "image/png", png(Integer.parseInt(r.group(1)), r.group(2)));
			} else if (path.endsWith(".wav")) {
				send(ex, 200, "audio/wav", wav(path));
			} else if (path.startsWith("/files/") && !path.contains("..")
					&& new File(dataDir, path).isFile()) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(dataDir, path).toPath()));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private JsonElement call(String m, Map<String, String> p) throws IOException {
		if (m.equals("login")) {
			JsonObject app = findApp("appID", p.get("appID"));
			if (app != null && builder(app).has("email")
					&& builder(app).get("email").getAsString().equalsIgnoreCase(String.valueOf(p.get("email")))) {
				JsonObject res = new JsonObject();
				res.addProperty("token", app.getAsJsonObject("config").get("token").getAsString());
				return res;
			}
			return message("config", "Incorrect email or app ID");
		} else if (m.equals("getConfig")) {
			String token = p.get("token");
			JsonObject app = (token == null || token.equals("")) ? findApp("hash", p.get("hash"))
					: findApp("token", token);
			if (app == null)
				return message("config", "App not found");
			JsonObject config = app.getAsJsonObject("config");
			if (p.get("lastUpdate") != null && p.get("lastUpdate").equals(config.get("lastUpdate").getAsString())) {
				JsonObject res = new JsonObject();
				res.add("config", new JsonObject());
				res.getAsJsonObject("config").addProperty("appUpdated", "1");
				return res;
			}
			config.addProperty("appUpdated", "0");
			app.remove("builder");
			return app;
		} else if (m.equals("eventRegister")) {
			events.add(p);
			return status("1");
		} else if (m.equals("registerDevice")) {
			devices.add(p);
			return status("1");
		} else if (m.equals("loginUser")) {
			JsonObject app = findApp("appID", p.get("appID"));
			JsonObject users = app == null ? null : builder(app).getAsJsonObject("users");
			String user = p.get("username");
			JsonObject res = new JsonObject();
			if (users != null && user != null && users.has(user)
					&& users.get(user).getAsString().equals(p.get("password")))
				res.addProperty("session", UUID.randomUUID().toString());
			else
				res.addProperty("error", "Incorrect user or password");
			return res;
		} else if (m.equals("getTemplates")) {
			JsonArray list = new JsonArray();
			for (JsonObject app : apps()) {
				if (!builder(app).has("template"))
					continue;
				JsonObject c = app.getAsJsonObject("config");
				JsonObject t = new JsonObject();
				t.addProperty("name", builder(app).get("template").getAsString());
				t.addProperty("icon", c.get("imageRender").getAsString() + "w100/" + c.get("userID").getAsString()
						+ "/" + c.get("appID").getAsString() + c.get("icon").getAsString());
				t.addProperty("token", c.get("token").getAsString());
				list.add(t);
			}
			JsonObject res = new JsonObject();
			res.add("templates", list);
			return res;
		} else if (m.equals("getContent")) {
			File f = new File(dataDir, "contents/" + p.get("contentID") + ".json");
			if (p.get("contentID") == null || p.get("contentID").contains("/") || !f.isFile())
				return message(null, "Content not found");
			return read(f);
		}
		return message("config", "Unknown method " + m);
	}

	private static JsonObject builder(JsonObject app) {
		return app.has("builder") ? app.getAsJsonObject("builder") : new JsonObject();
	}

	private static JsonObject status(String s) {
		JsonObject res = new JsonObject();
		res.addProperty("status", s);
		return res;
	}

	private static JsonObject message(String key, String text) {
		JsonObject inner = new JsonObject();
		inner.addProperty("message", text);
		if (key == null)
			return inner;
		JsonObject res = new JsonObject();
		res.add(key, inner);
		return res;
	}

	/** Every app in apps/, read afresh on each call so tests may change the files. */
	private List<JsonObject> apps() throws IOException {
		List<JsonObject> list = new ArrayList<JsonObject>();
		File[] files = new File(dataDir, "apps").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.getName().endsWith(".json"))
					list.add(read(f).getAsJsonObject());
		}
		return list;
	}

	/** The app whose config value (or builder value for "hash") under key equals value. */
	private JsonObject findApp(String key, String value) throws IOException {
		if (value == null || value.equals(""))
			return null;
		for (JsonObject app : apps()) {
			JsonObject o = key.equals("hash") ? builder(app) : app.getAsJsonObject("config");
			if (o.has(key) && o.get(key).getAsString().equals(value))
				return app;
		}
		return null;
	}

	private JsonElement read(File f) throws IOException {
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return JsonParser.parseString(text.replace("{server}", baseUrl));
	}

	/** getFile: files/<name> as it is, or the folder files/<name without .zip> zipped. */
	private byte[] file(String name) throws IOException {
		if (name == null || name.contains(".."))
			return null;
		File f = new File(dataDir, "files/" + name);
		if (f.isFile())
			return Files.readAllBytes(f.toPath());
		File dir = new File(dataDir, "files/" + name.replaceAll("\\.zip$", ""));
		if (!name.endsWith(".zip") || !dir.isDirectory())
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zipDir(zos, dir, "");
		zos.close();
		return bos.toByteArray();
	}

	private void zipDir(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				zipDir(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	/**
	 * A solid PNG of the asked width. The height equals the width unless the image name ends in
	 * "-WxH.ext" (then the same aspect); 5000 asks for the original size (W, else 320). The colour
	 * comes from the image path, so different images differ.
	 */
	static byte[] png(int width, String image) throws IOException {
		Matcher hint = SIZE_HINT.matcher(image);
		int w = hint.find() ? Integer.parseInt(hint.group(1)) : 0;
		if (width >= 5000)
			width = w > 0 ? w : 320;
		width = Math.max(1, Math.min(width, 2048));
		int height = w > 0 ? Math.max(1, width * Integer.parseInt(hint.group(2)) / w) : width;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((image.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** A one-second 16-bit mono tone at 8 kHz; its frequency is the number in the file name, else 440 Hz. */
	static byte[] wav(String path) {
		Matcher d = Pattern.compile("(\\d+)\\.wav$").matcher(path);
		int freq = d.find() ? Integer.parseInt(d.group(1)) : 440;
		int rate = 8000, n = rate;
		ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
		for (int i = 0; i < n; i++)
			b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
		return b.array();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return p;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (body == null) {
			code = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
