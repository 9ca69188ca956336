/*
 * Where Google's Static Maps API draws the requested map and a picture host serves the stored
 * photo, this server fills the whole image with one colour: a fixed colour for maps, and a hue
 * taken from the path's hash for pictures.
 */
package com.calsabex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app calls: its auth, medias, suggestions, hashtags and feedback
 * APIs, and the static-map, geocoding and picture hosts. A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port. The app sends every request here
 * when the system property calsabex.server is set to {@link #url()}, so routes are told apart by
 * path alone. Answers are computed from {@link ApiState} (medias and places loaded from
 * stubs/server/data.json); static maps and pictures are plain one-colour PNGs of the asked size.
 * Each request line is logged to stdout.
 */
public class ApiServer {

	private static final String DATA_FILE = "stubs/server/data.json";
	private static final int DEFAULT_IMAGE_SIZE = 64;
	private static final int MAX_IMAGE_SIZE = 2048;
	private static final Color MAP_COLOR = new Color(0xE5E3DF);

	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private final ApiState mState;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);

	private ApiServer(ApiState state) throws IOException {
		mState = state;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	/** Loads stubs/server/data.json (relative to the working directory) and starts the server. */
	public static ApiServer start() {
		System.setProperty("java.awt.headless", "true");
		try {
			ApiServer server = new ApiServer(ApiState.load(Paths.get(DATA_FILE)));
			server.mServer.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://127.0.0.1:PORT" */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The feedback messages stored so far, in order. */
	public List<String> feedbackMessages() {
		return mState.feedbackMessages();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			System.out.println("[ApiServer] " + method + " " + path
					+ (rawQuery == null ? "" : "?" + rawQuery));
			Map<String, String> query = parseQuery(rawQuery);
			route(exchange, method, path, query);
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendJson(exchange, 500, errors(500, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String method, String path, Map<String, String> query)
			throws IOException {
		switch (path) {
		case "/v2/signin":
			JsonElement credentials = parseBody(exchange.getRequestBody());
			sendJson(exchange, 200, credentials != null && credentials.isJsonObject()
					? mState.signin(credentials.getAsJsonObject(), query.get("appId"))
					: errors(400, "a JSON object body is required"));
			return;
		case "/v2/forgot_password":
			sendJson(exchange, 200, mState.forgotPassword(query.get("email")));
			return;
		case "/v2/signup":
			JsonElement body = parseBody(exchange.getRequestBody());
			sendJson(exchange, 200, body != null && body.isJsonObject()
					? mState.signup(query.get("appId"), body.getAsJsonObject())
					: errors(400, "a JSON object body is required"));
			return;
		case "/v2/status":
			sendJson(exchange, 200, mState.status(query.get("appId")));
			return;
		case "/v2/signout":
			sendJson(exchange, 200, mState.signout(exchange.getRequestHeaders().getFirst("appId")));
			return;
		case "/feedback/set":
			sendJson(exchange, 200, mState.storeFeedback(query));
			return;
		case "/cluster/get_media_geo_by_location":
			try {
				sendJson(exchange, 200, mState.mediasAround(Double.parseDouble(query.get("lat")),
						Double.parseDouble(query.get("long")), providers(query.get("provider"))));
			} catch (NullPointerException | NumberFormatException e) {
				sendJson(exchange, 400, errors(400, "lat and long must be numbers"));
			}
			return;
		case "/cluster/get_media_by_hashtag":
			sendJson(exchange, 200, mState.mediasWithHashtag(query.get("keyword"),
					providers(query.get("provider"))));
			return;
		case "/cluster/get_popular_hashtag_by_keyword":
			sendJson(exchange, 200, mState.popularHashtags(query.get("keyword")));
			return;
		case "/suggestions":
			sendJson(exchange, 200, mState.suggestions());
			return;
		case "/auth/success":
		case "/auth/failure":
			sendText(exchange, 200, "text/html", "<html><body>" + path + "</body></html>");
			return;
		case "/maps/api/geocode/json":
			sendJson(exchange, 200, mState.geocode(query.get("address")));
			return;
		case "/maps/api/staticmap":
			sendStaticMap(exchange, query);
			return;
		default:
			break;
		}
		String lowerPath = path.toLowerCase(Locale.ROOT);
		if (path.startsWith("/auth/")) {
			providerPage(exchange, path.substring("/auth/".length()), query);
		} else if ("GET".equals(method) && (lowerPath.endsWith(".jpg")
				|| lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png"))) {
			// Every picture is 64x64 whatever was asked, and its hue is the low byte of the path's
			// hash divided by 255, while a picture host returns the stored image at its own size.
			int hue = path.hashCode() & 0xFF;
			sendPng(exchange, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE,
					Color.getHSBColor(hue / 255f, 0.5f, 0.8f));
		} else {
			sendJson(exchange, 404, errors(404, "no route for " + method + " " + path));
		}
	}

	/**
	 * The provider sign-in page: links the app id to the provider's user and redirects to the
	 * success_uri (quotes stripped, made absolute on this server), or to the failure_uri for an
	 * unknown provider.
	 */
	private void providerPage(HttpExchange exchange, String provider, Map<String, String> query)
			throws IOException {
		boolean linked = mState.providerSignin(provider, query.get("appId"));
		String target = linked ? query.get("success_uri") : query.get("failure_uri");
		if (target == null) {
			target = linked ? "/auth/success" : "/auth/failure";
		}
		target = target.replace("\"", "");
		if (!target.startsWith("http://") && !target.startsWith("https://")) {
			target = url() + (target.startsWith("/") ? "" : "/") + target;
		}
		exchange.getResponseHeaders().set("Location", target);
		exchange.sendResponseHeaders(302, -1);
	}

	/** size=WxH (default 64x64) times scale (default 1). */
	private void sendStaticMap(HttpExchange exchange, Map<String, String> query) throws IOException {
		// A missing or unreadable size gives 64x64 here, while Google's Static Maps API requires
		// size and answers an error without it. Any integer scale is taken, so size=100x50&scale=3
		// gives 300x150, and each side is then held to 1..2048.
		int width = DEFAULT_IMAGE_SIZE;
		int height = DEFAULT_IMAGE_SIZE;
		int scale = 1;
		try {
			String size = query.get("size");
			if (size != null) {
				String[] parts = size.toLowerCase(Locale.ROOT).split("x");
				width = Integer.parseInt(parts[0].trim());
				height = Integer.parseInt(parts[1].trim());
			}
			if (query.get("scale") != null) {
				scale = Integer.parseInt(query.get("scale").trim());
			}
		} catch (RuntimeException e) {
			width = DEFAULT_IMAGE_SIZE;
			height = DEFAULT_IMAGE_SIZE;
			scale = 1;
		}
		sendPng(exchange, clamp(width * scale), clamp(height * scale), MAP_COLOR);
	}

	private static int clamp(int size) {
		return Math.max(1, Math.min(MAX_IMAGE_SIZE, size));
	}

	private static void sendPng(HttpExchange exchange, int width, int height, Color color)
			throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = color.getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/** Comma-separated provider values ("instagram,twitter"); none means all providers. */
	private static Set<String> providers(String value) {
		Set<String> providers = new LinkedHashSet<String>();
		if (value != null) {
			for (String provider : value.split(",")) {
				if (!provider.trim().isEmpty()) {
					providers.add(provider.trim().toLowerCase(Locale.ROOT));
				}
			}
		}
		return providers;
	}

	private static JsonObject errors(int code, String description) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("description", description);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject reply = new JsonObject();
		reply.add("errors", errors);
		return reply;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static JsonElement parseBody(InputStream in) throws IOException {
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		try {
			return body.trim().isEmpty() ? null : JsonParser.parseString(body);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** JSON without a charset in the type, as the app's readers expect (see Utils.getUTF8String). */
	private void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
		sendText(exchange, status, "application/json", mGson.toJson(reply));
	}

	private static void sendText(HttpExchange exchange, int status, String type, String text)
			throws IOException {
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
