package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Health report, food and sports advice (server-spec section 5): what the user's profile and latest readings
 * show, looked up in the knowledge files in data/ (tab-separated UTF-8 text, # starts a comment).
 */
final class Advice {

	/** The knowledge files' subject for everyone, used when nothing more specific applies. */
	static final String GENERAL = "通用";

	private final StubServer server;
	/** health-advice.txt: condition, suggestion, food, sport. */
	private final List<String[]> reports;
	/** foods.txt: subjects, 宜|忌, food, reason, suggestion. */
	private final List<String[]> foods;
	/** sports.txt: subjects, 宜|忌, method, reason. */
	private final List<String[]> sports;
	/** solar-terms.txt: MM-dd, name, intro; in date order. */
	private final List<String[]> solarTerms;

	Advice(StubServer server) throws IOException {
		this.server = server;
		reports = table("health-advice.txt");
		foods = table("foods.txt");
		sports = table("sports.txt");
		solarTerms = table("solar-terms.txt");

		server.secured("/patient/health/suggestion.htm", call -> {
			User target = call.user;
			if ("family".equals(call.param("type"))) {
				target = server.store.userById(call.intParam("familyId", 0));
				if (target == null || !server.family.follows(call.user, target.id)) {
					throw new StubServer.Refused("无权查看该成员的报告");
				}
			}
			List<Health.Reading> readings = server.health.readings(target);
			if (readings.isEmpty()) {
				throw new StubServer.Refused("暂无健康数据，请先记录测量结果");
			}
			JSONArray suggestions = new JSONArray();
			Set<String> conditions = new LinkedHashSet<String>();
			for (Health.Reading reading : readings) {
				suggestions.put(reading.text + "：" + (reading.condition == null ? "正常" : reading.condition));
				if (reading.condition != null) {
					conditions.add(reading.condition);
				}
			}
			if (conditions.isEmpty()) {
				conditions.add("正常");
			}
			JSONArray foodTexts = new JSONArray();
			JSONArray sportTexts = new JSONArray();
			for (String[] row : reports) {
				if (conditions.contains(row[0])) {
					suggestions.put(row[1]);
					foodTexts.put(row[2]);
					sportTexts.put(row[3]);
				}
			}
			return call.ok().put("suggestions", suggestions).put("foods", foodTexts).put("sports", sportTexts);
		});

		server.secured("/open/health/fSugguest.htm", call -> {
			Set<String> subjects = subjects(call.user, false);
			String basis = subjects.isEmpty() ? "一般人群" : String.join("、", subjects);
			List<String[]> good = rows(foods, subjects, "宜");
			List<String[]> bad = rows(foods, subjects, "忌");
			int term = solarTerm();
			return call.ok().put("goodBrirf", "针对" + basis + "，宜多吃" + names(good) + "。")
					.put("badBrirf", "针对" + basis + "，宜少吃" + names(bad) + "。")
					.put("food", new JSONObject().put("suggestDetails", details(good)).put("avoidDetails", details(bad)))
					.put("solar", solarTerms.get(term)[1]).put("intro", solarTerms.get(term)[2]).put("img", solarImage(term));
		});

		server.secured("/patient/sports/suggestion.htm", call -> {
			Set<String> subjects = subjects(call.user, true);
			JSONArray how = new JSONArray();
			for (String[] row : rows(sports, subjects, "宜")) {
				how.put(new JSONObject().put("method", row[2]).put("reason", row[3]));
			}
			JSONArray avoid = new JSONArray();
			for (String[] row : rows(sports, subjects, "忌")) {
				avoid.put(new JSONObject().put("badMethod", row[2]).put("reason", row[3]));
			}
			return call.ok().put("how", how).put("avoid", avoid);
		});
	}

	/** A knowledge file's rows, split at tabs. */
	private List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(server.dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.trim().split("\t"));
			}
		}
		return rows;
	}

	/**
	 * What advice is for: the profile's favourite sports (if asked) and focus diseases, what the latest readings
	 * show, and the BMI of the profile's weight and height when no BMI is recorded.
	 */
	private Set<String> subjects(User user, boolean withSports) {
		Set<String> subjects = new LinkedHashSet<String>();
		List<String> lists = new ArrayList<String>();
		if (withSports) {
			lists.add(user.profile.optString("favoriteSpCode"));
		}
		lists.add(user.profile.optString("focusDiCode"));
		for (String list : lists) {
			for (String name : list.split(",")) {
				if (!name.trim().isEmpty()) {
					subjects.add(name.trim());
				}
			}
		}
		for (Health.Reading reading : server.health.readings(user)) {
			if (reading.condition != null) {
				subjects.add(reading.condition);
			}
		}
		if (!server.health.recorded(user, "bmi")) {
			try {
				double height = Double.parseDouble(user.profile.optString("stature")) / 100;
				String condition = Health.bmiReading(Double.parseDouble(user.profile.optString("weight")) / (height * height)).condition;
				if (condition != null) {
					subjects.add(condition);
				}
			} catch (NumberFormatException e) {
				// no weight or height in the profile
			}
		}
		return subjects;
	}

	/** The rows of a kind (宜 or 忌) for any of the subjects, one per item; the general rows when none applies. */
	private static List<String[]> rows(List<String[]> table, Set<String> subjects, String kind) {
		Map<String, String[]> picked = new LinkedHashMap<String, String[]>();
		for (boolean general : new boolean[] {false, true}) {
			for (String[] row : table) {
				boolean applies = general ? row[0].equals(GENERAL) : !Collections.disjoint(subjects, Arrays.asList(row[0].split("、")));
				if (applies && row[1].equals(kind) && !picked.containsKey(row[2])) {
					picked.put(row[2], row);
				}
			}
			if (!picked.isEmpty()) {
				break;
			}
		}
		return new ArrayList<String[]>(picked.values());
	}

	private static String names(List<String[]> rows) {
		List<String> names = new ArrayList<String>();
		for (String[] row : rows) {
			names.add(row[2]);
		}
		return String.join("、", names);
	}

	private static JSONArray details(List<String[]> rows) throws JSONException {
		JSONArray details = new JSONArray();
		for (String[] row : rows) {
			details.put(new JSONObject().put("food", row[2]).put("reason", row[3]).put("suggestion", row[4]));
		}
		return details;
	}

	/** The index of the current solar term: the last one begun by today in the zone (the year's last before the first). */
	private int solarTerm() {
		String today = String.format("%tm-%<td", LocalDate.now(server.health.zone));
		int term = solarTerms.size() - 1;
		for (int i = 0; i < solarTerms.size(); i++) {
			if (solarTerms.get(i)[0].compareTo(today) <= 0) {
				term = i;
			}
		}
		return term;
	}

	/** The URL of a solar term's picture: the year's circle with the term's place marked, drawn once. */
	private String solarImage(int term) throws IOException {
		String path = "/solar/" + (term + 1) + ".png";
		if (server.store.file(path) == null) {
			int size = 240;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0xF4, 0xFB, 0xF0));
			g.fillRect(0, 0, size, size);
			g.setColor(new Color(0x7A, 0xB8, 0x5A));
			g.setStroke(new BasicStroke(3));
			g.drawOval(30, 30, 180, 180);
			for (int i = 0; i < solarTerms.size(); i++) {
				double angle = 2 * Math.PI * i / solarTerms.size();
				int x = (int) (120 + 90 * Math.sin(angle));
				int y = (int) (120 - 90 * Math.cos(angle));
				int r = i == term ? 14 : 4;
				g.setColor(i == term ? new Color(0xF2, 0x98, 0x33) : new Color(0x7A, 0xB8, 0x5A));
				g.fillOval(x - r, y - r, 2 * r, 2 * r);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			server.store.saveFileAt(path, out.toByteArray(), "image/png");
		}
		return server.store.baseUrl + path;
	}
}
