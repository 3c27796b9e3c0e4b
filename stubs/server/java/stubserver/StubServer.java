package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server, which cannot be had: the JDK's HttpServer on 127.0.0.1, state in memory,
 * seed data from the plain files in stubs/server/data. Every request is a POST form (see HttpRPC); the
 * part of the path from "/open/" or "/patient/" on selects the endpoint, whatever base path precedes it.
 */
public class StubServer {

	/** The port that the app's settings (res/values/config.xml) name. */
	public static final int PORT = 18080;

	/** An endpoint: answers a call with a JSON object. */
	public interface Api {
		JSONObject handle(Call call) throws Exception;
	}

	/** A failure that the endpoint answers in its own status style. */
	public static class Refused extends Exception {
		public Refused(String message) {
			super(message);
		}
	}

	/** One request: its path, form fields and the user its token names. */
	public static class Call {
		public final String path;
		public final Map<String, String> form;
		public User user;

		Call(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}

		/** "/patient/..." and "/open/service.htm" answer {status:true|false, message}, the rest {status:1|0, error}. */
		public boolean boolStyle() {
			return path.startsWith("/patient/") || path.equals("/open/service.htm");
		}

		public String param(String name) {
			String value = form.get(name);
			return value == null ? "" : value;
		}

		public String required(String name) throws Refused {
			String value = param(name).trim();
			if (value.isEmpty()) {
				throw new Refused("缺少参数" + name);
			}
			return value;
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		public JSONObject ok() throws JSONException {
			return new JSONObject().put("status", boolStyle() ? (Object) Boolean.TRUE : (Object) 1);
		}

		JSONObject failure(String message) {
			try {
	
			return boolStyle() ? new JSONObject().put("status", false).put("message", message)
					: new JSONObject().put("status", 0).put("error", message);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public final Store store;
	public final File dataDir;
	final Family family;
	final Health health;
	final Doctors doctors;
	/** Test hook: each user's questionnaire submissions. */
	public final Questionnaires questionnaires;
	private final HttpServer http;
	private final Map<String, Api> publicApis = new HashMap<String, Api>();
	private final Map<String, Api> userApis = new HashMap<String, Api>();

	public StubServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		this.store = new Store("http://127.0.0.1:" + port);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		Accounts.register(this);
		family = new Family(this);
		store.loadSeed(new File(dataDir, "users.txt"));
		health = new Health(this);
		new Advice(this);
		new Assist(this);
		doctors = new Doctors(this);
		questionnaires = new Questionnaires(this);
	}

	/** Registers an endpoint that needs no token. */
	public void open(String path, Api api) {
		publicApis.put(path, api);
	}

	/** Registers an endpoint that needs the form field token. */
	public void secured(String path, Api api) {
		userApis.put(path, api);
	}

	/** The family list of a user: login's familyData and queryAttention's data. */
	JSONArray familyData(User user) throws JSONException {
		return family.entries(user);
	}

	/** A user's health score, 0-100, from the stored records. */
	int healthScore(User user) {
		return health.score(user);
	}

	/** Test hook for the pay service's notice (no endpoint pays an order): the order is paid, its doctor employed. */
	public void markOrderPaid(String orderId) throws JSONException {
		synchronized (store) {
			doctors.markOrderPaid(orderId);
		}
	}

	public StubServer start() {
		http.start();
		System.out.println("[server] listening on http://127.0.0.1:" + http.getAddress().getPort());
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String uri = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod())) {
				Store.StoredFile file = store.file(uri);
				if ("/patient/im/userInfo.htm".equals(endpointPath(uri))) {
					// The chat nickname of the caller, as plain text: GET ?imId=<chat id>.
					String query = exchange.getRequestURI().getRawQuery();
					String nickname;
					synchronized (store) {
						nickname = doctors.nickname(parseForm(query == null ? "" : query).get("imId"));
					}
					file = nickname == null ? null : new Store.StoredFile(nickname.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
				}
				if (file == null) {
					reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(exchange, 200, file.contentType, file.bytes);
				}
				return;
			}
			String path = endpointPath(uri);
			Call call = new Call(path, parseForm(readAll(exchange.getRequestBody())));
			JSONObject answer;
			synchronized (store) {
				answer = dispatch(call);
			}
			reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject dispatch(Call call) {
		try {
			Api api = publicApis.get(call.path);
			if (api == null) {
				api = userApis.get(call.path);
				if (api == null) {
					return call.failure("未知接口" + call.path);
				}
				call.user = store.userByToken(call.param("token"));
				if (call.user == null) {
					return call.failure("登录已失效，请重新登录");
				}
			}
			return api.handle(call);
		} catch (Refused e) {
			return call.failure(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return call.failure("服务器错误");
		}
	}

	static String endpointPath(String uri) {
		int at = uri.indexOf("/open/");
		if (at < 0) {
			at = uri.indexOf("/patient/");
		}
		String path = at < 0 ? uri : uri.substring(at);
		return path.replaceAll("/+", "/");
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the server from the project's root: the README's command. */
	public static void main(String[] args) throws Exception {
		new StubServer(PORT, new File("stubs/server/data")).start();
	}
}
