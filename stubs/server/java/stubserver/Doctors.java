package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Doctors and orders (server-spec section 7): the doctor directory of data/doctors.txt, each patient's
 * relations with doctors (seeded from data/employed.txt) and the orders that hire them. Payment goes
 * through the pay service, so no endpoint pays an order: StubServer.markOrderPaid stands for its notice.
 */
final class Doctors {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	/** The fields of a doctor that the list entry and the detail's profile carry. */
	private static final String[] PROFILE_FIELDS = {"id", "name", "gender", "header", "speciality", "title", "company", "depart"};

	/** A patient's relation with a doctor. */
	static final class Relation {
		/** Whether a service of the doctor was ever paid (it may have expired since). */
		boolean employed;
		long expire;
		/** The unpaid order, or "". */
		String orderId = "";
	}

	static final class Order {
		final String id;
		final int userId;
		final JSONObject doctor;
		final JSONObject cost;
		/** An employchange order: the paid span starts at payment instead of extending the service. */
		final boolean change;
		String status = "PAYING";
		long expireTime;

		Order(String id, int userId, JSONObject doctor, JSONObject cost, boolean change) {
			this.id = id;
			this.userId = userId;
			this.doctor = doctor;
			this.cost = cost;
			this.change = change;
		}
	}

	private final StubServer server;
	/** Doctor id to the seed object, its header and cert URLs filled in. */
	private final Map<Integer, JSONObject> doctors = new LinkedHashMap<Integer, JSONObject>();
	/** userId, then doctor id, to the relation. */
	private final Map<Integer, Map<Integer, Relation>> relations = new HashMap<Integer, Map<Integer, Relation>>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private int nextOrderId = 1;

	Doctors(StubServer server) throws IOException, JSONException {
		this.server = server;
		loadDirectory(new File(server.dataDir, "doctors.txt"));
		loadRelations(new File(server.dataDir, "employed.txt"));

		server.secured("/patient/doctor/search.htm", call -> {
			String keyword = call.param("keyword").trim();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject doctor : doctors.values()) {
				boolean matches;
				switch (call.param("by")) {
				case "RECOMMENDED":
					matches = true;
					break;
				case "AREA":
					matches = contains(doctor.getJSONArray("areaIds"), keyword);
					break;
				case "DISEASE":
					matches = contains(doctor.getJSONArray("diseases"), keyword);
					break;
				case "DOCTORID":
					matches = String.valueOf(doctor.getInt("id")).equals(keyword);
					break;
				case "DOCTORNAME":
					matches = !keyword.isEmpty() && doctor.getString("name").contains(keyword);
					break;
				default:
					throw new StubServer.Refused("不支持的查找方式");
				}
				if (matches) {
					found.add(doctor);
				}
			}
			if ("RECOMMENDED".equals(call.param("by"))) {
				// Doctors of the diseases the user follows first.
				String[] focus = call.user.profile.optString("focusDiCode").split(",");
				found.sort((a, b) -> Integer.compare(focusCount(b, focus), focusCount(a, focus)));
			}
			JSONArray entries = new JSONArray();
			for (JSONObject doctor : found) {
				entries.put(entry(call.user, doctor));
			}
			return call.ok().put("doctors", entries);
		});

		server.secured("/patient/doctor/detail.htm", call -> {
			JSONObject doctor = doctor(call.param("doctorId"));
			JSONObject profile = new JSONObject();
			for (String field : PROFILE_FIELDS) {
				profile.put(field, doctor.get(field));
			}
			return call.ok().put("profile", profile).put("certs", doctor.getJSONArray("certs")).put("costs", doctor.getJSONArray("costs"));
		});

		server.secured("/patient/doctor/employ.htm", call -> order(call, false));
		server.secured("/patient/doctor/employchange.htm", call -> order(call, true));

		server.secured("/patient/doctor/employed.htm", call -> {
			JSONArray entries = new JSONArray();
			for (Map.Entry<Integer, Relation> relation : relationsOf(call.user.id).entrySet()) {
				if (relation.getValue().employed) {
					entries.put(entry(call.user, doctors.get(relation.getKey())));
				}
			}
			return call.ok().put("doctors", entries);
		});

		server.secured("/patient/order/status.htm", call -> {
			Order order = orders.get(call.param("orderId"));
			if (order == null || order.userId != call.user.id) {
				throw new StubServer.Refused("订单不存在");
			}
			JSONObject cost = order.cost;
			boolean unsubscribe = cost.getInt("id") == 0;
			return call.ok().put("order", new JSONObject().put("id", order.id)
					.put("subject", (unsubscribe ? "退订私人医生服务：" : order.change ? "更改私人医生服务：" : "聘请私人医生：") + order.doctor.getString("name"))
					.put("body", order.doctor.getString("name") + " " + order.doctor.getString("title")
							+ (unsubscribe ? "，退订服务" : "，服务" + cost.getInt("amount") + unitName(cost.getString("unit"))))
					.put("doctorId", String.valueOf(order.doctor.getInt("id"))).put("doctorServiceExpireTime", order.expireTime)
					.put("fee", cost.getDouble("price")).put("orderStatus", order.status));
		});
	}

	/**
	 * Creates an unpaid order for a cost of a doctor; an earlier unpaid order of the relation is closed. costId 0 of a
	 * change is the unsubscribe choice: its order has no fee and is settled at once, and the service ends.
	 */
	private JSONObject order(StubServer.Call call, boolean change) throws Exception {
		JSONObject doctor = doctor(call.param("doctorId"));
		boolean unsubscribe = change && "0".equals(call.param("costId").trim());
		JSONObject cost = unsubscribe ? new JSONObject().put("id", 0).put("amount", 0).put("unit", "").put("price", 0.0) : null;
		JSONArray costs = doctor.getJSONArray("costs");
		for (int i = 0; i < costs.length(); i++) {
			if (String.valueOf(costs.getJSONObject(i).getInt("id")).equals(call.param("costId").trim())) {
				cost = costs.getJSONObject(i);
			}
		}
		if (cost == null) {
			throw new StubServer.Refused("该服务不存在");
		}
		Relation relation = relationsOf(call.user.id).get(doctor.getInt("id"));
		if (change && (relation == null || !relation.employed || relation.expire < System.currentTimeMillis())) {
			throw new StubServer.Refused("尚未聘请该医生或服务已过期");
		}
		if (relation == null) {
			relation = new Relation();
			relationsOf(call.user.id).put(doctor.getInt("id"), relation);
		}
		Order pending = orders.get(relation.orderId);
		if (pending != null && "PAYING".equals(pending.status)) {
			pending.status = "CLOSED";
		}
		Order order = new Order(String.format("O%08d", nextOrderId++), call.user.id, doctor, cost, change);
		order.expireTime = expiry(relation, order);
		orders.put(order.id, order);
		relation.orderId = order.id;
		if (unsubscribe) {
			order.status = "PAID";
			relationsOf(call.user.id).remove(doctor.getInt("id"));
		}
		return call.ok().put("orderId", order.id);
	}

	/** The pay service's notice: the order is paid and the relation employed until its new expiry. */
	void markOrderPaid(String orderId) throws JSONException {
		Order order = orders.get(orderId);
		if (order == null || !"PAYING".equals(order.status)) {
			throw new IllegalArgumentException("no unpaid order " + orderId);
		}
		Relation relation = relationsOf(order.userId).get(order.doctor.getInt("id"));
		order.expireTime = expiry(relation, order);
		order.status = "PAID";
		relation.employed = true;
		relation.expire = order.expireTime;
		if (orderId.equals(relation.orderId)) {
			relation.orderId = "";
		}
	}

	/** The nickname of the user or doctor with this chat id, or null. */
	String nickname(String imId) {
		for (JSONObject doctor : doctors.values()) {
			if (doctor.optJSONObject("mapping").optString("id").equals(imId)) {
				return doctor.optString("name");
			}
		}
		for (User user : server.store.users()) {
			JSONObject mapping = user.profile.optJSONObject("mapping");
			if (mapping != null && mapping.optString("id").equals(imId)) {
				return user.name().isEmpty() ? user.phone : user.name();
			}
		}
		return null;
	}

	/** The expiry after paying the order: its span added to max(now, current expiry), or to now for a change. */
	private static long expiry(Relation relation, Order order) throws JSONException {
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(order.change ? now : Math.max(now, relation.expire));
		int amount = order.cost.getInt("amount");
		switch (order.cost.getString("unit")) {
		case "YEAR":
			calendar.add(Calendar.YEAR, amount);
			break;
		case "MONTH":
			calendar.add(Calendar.MONTH, amount);
			break;
		case "DAY":
			calendar.add(Calendar.DAY_OF_MONTH, amount);
			break;
		case "HOUR":
			calendar.add(Calendar.HOUR, amount);
			break;
		case "MINUTE":
			calendar.add(Calendar.MINUTE, amount);
			break;
		default:
			break;
		}
		return calendar.getTimeInMillis();
	}

	private static String unitName(String unit) {
		switch (unit) {
		case "YEAR":
			return "年";
		case "MONTH":
			return "个月";
		case "DAY":
			return "天";
		case "HOUR":
			return "小时";
		default:
			return "分钟";
		}
	}

	/** A doctor as the search and employed lists give it, with the user's relation. */
	private JSONObject entry(User user, JSONObject doctor) throws JSONException {
		JSONObject entry = new JSONObject();
		for (String field : PROFILE_FIELDS) {
			entry.put(field, doctor.get(field));
		}
		Relation relation = relationsOf(user.id).get(doctor.getInt("id"));
		long expire = relation == null ? 0 : relation.expire;
		return entry.put("employed", relation != null && relation.employed).put("expired", expire).put("expire", expire)
				.put("orderId", relation == null ? "" : relation.orderId)
				.put("mapping", new JSONObject().put("id", doctor.getJSONObject("mapping").getString("id")));
	}

	private JSONObject doctor(String id) throws StubServer.Refused {
		try {
			JSONObject doctor = doctors.get(Integer.valueOf(id.trim()));
			if (doctor != null) {
				return doctor;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new StubServer.Refused("医生不存在");
	}

	private Map<Integer, Relation> relationsOf(int userId) {
		return relations.computeIfAbsent(userId, id -> new LinkedHashMap<Integer, Relation>());
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static int focusCount(JSONObject doctor, String[] focus) {
		int count = 0;
		for (String disease : focus) {
			try {
				count += contains(doctor.getJSONArray("diseases"), disease.trim()) ? 1 : 0;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return count;
	}

	private static List<JSONObject> readLines(File file) throws IOException, JSONException {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				objects.add(new JSONObject(line));
			}
		}
		return objects;
	}

	/** Loads the directory and draws each doctor's header and cert images, served at public URLs. */
	private void loadDirectory(File file) throws IOException, JSONException {
		for (JSONObject doctor : readLines(file)) {
			int id = doctor.getInt("id");
			doctor.put("header", image("/doctors/" + id + "/header.png", 120, 120, "D" + id));
			JSONArray types = doctor.getJSONArray("certs");
			JSONArray certs = new JSONArray();
			for (int i = 0; i < types.length(); i++) {
				String type = types.getString(i);
				int certId = id * 10 + i + 1;
				certs.put(new JSONObject().put("id", certId).put("type", type)
						.put("url", image("/doctors/" + id + "/cert-" + certId + ".png", 320, 200, type + " " + id)));
			}
			doctor.put("certs", certs);
			doctors.put(id, doctor);
		}
	}

	/** Seed relations: a paid service of a doctor for a user, expiring days after the start. */
	private void loadRelations(File file) throws IOException, JSONException {
		for (JSONObject seed : readLines(file)) {
			User user = server.store.userByPhone(seed.getString("phone"));
			if (user != null && doctors.containsKey(seed.getInt("doctorId"))) {
				Relation relation = new Relation();
				relation.employed = true;
				relation.expire = System.currentTimeMillis() + seed.getLong("days") * DAY;
				relationsOf(user.id).put(seed.getInt("doctorId"), relation);
			}
		}
	}

	/** Draws a labelled PNG, stores it at the path and returns its URL. */
	private String image(String path, int width, int height, String label) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xDD, 0xEE, 0xF5));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x33, 0x66, 0x99));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 6));
		g.drawString(label, width / 10, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		server.store.saveFileAt(path, out.toByteArray(), "image/png");
		return server.store.baseUrl + path;
	}
}
