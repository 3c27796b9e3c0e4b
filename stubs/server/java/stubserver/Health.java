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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Health measurements, ECG records, chart series and the health score (server-spec section 4 and oneCheck).
 * ECG records come only from the seed file data/ecg.txt; chart slots follow the zone in the system
 * property stubserver.zone (the device's zone, default Asia/Shanghai).
 */
final class Health {

	/** One measurement: the item rows that one manage add created, sharing its runningNumber and time. */
	static final class Measurement {
		final int runningNumber;
		final int firstRowId;
		final int userId;
		final String dataType;
		final long time;
		/** itemCode to value, in the order sent, the derived BMI last. */
		final Map<String, Double> items = new LinkedHashMap<String, Double>();

		Measurement(int runningNumber, int firstRowId, int userId, String dataType, long time) {
			this.runningNumber = runningNumber;
			this.firstRowId = firstRowId;
			this.userId = userId;
			this.dataType = dataType;
			this.time = time;
		}
	}

	/** A user's latest reading of one index, rated with the app's own bands. */
	static final class Reading {
		final String text;
		/** 0 normal, 1 slightly off, 2 off (the app's Good, Ordinary, SomethingWrong). */
		final int rating;
		/** The knowledge files' name of what is off, or null when normal. */
		final String condition;

		Reading(String text, int rating, String condition) {
			this.text = text;
			this.rating = rating;
			this.condition = condition;
		}
	}

	/** The item codes of one measurement per dataType (bs: one of XT1 to XT6). */
	private static final Map<String, List<String>> CODES = new HashMap<String, List<String>>();
	/** The chart value field of each item code. */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();
	/** Decimals of each chart value field (value: per index). */
	private static final Map<String, Integer> DECIMALS = new HashMap<String, Integer>();
	/** The score ledger's name of each dataType. */
	private static final Map<String, String> NAMES = new HashMap<String, String>();

	static {
		CODES.put("hr", Arrays.asList("XL"));
		CODES.put("bp", Arrays.asList("SSY", "SZY", "MB"));
		CODES.put("bs", Arrays.asList("XT1", "XT2", "XT3", "XT4", "XT5", "XT6"));
		CODES.put("ox", Arrays.asList("XY"));
		CODES.put("bmi", Arrays.asList("TZ", "SG"));
		String[][] fields = {{"XL", "value"}, {"XY", "value"}, {"SSY", "high"}, {"SZY", "low"}, {"MB", "mb"},
				{"BMI", "bmi"}, {"TZ", "weight"}, {"SG", "height"}};
		for (String[] field : fields) {
			FIELDS.put(field[0], field[1]);
		}
		for (String code : CODES.get("bs")) {
			FIELDS.put(code, "value");
		}
		Object[][] decimals = {{"hr", 0}, {"ox", 1}, {"bs", 2}, {"high", 0}, {"low", 0}, {"mb", 0}, {"bmi", 2}, {"weight", 1},
				{"height", 1}, {"fc", 2}, {"fz", 2}, {"sz", 2}, {"fcCount", 0}, {"fzCount", 0}, {"szCount", 0}};
		for (Object[] decimal : decimals) {
			DECIMALS.put((String) decimal[0], (Integer) decimal[1]);
		}
		String[][] names = {{"hr", "心率"}, {"bp", "血压"}, {"bs", "血糖"}, {"ox", "血氧"}, {"bmi", "体重"}};
		for (String[] name : names) {
			NAMES.put(name[0], name[1]);
		}
	}

	/** Points awarded for recording a measurement. */
	static final int RECORD_POINTS = 2;

	/** The zone of the chart slots: the device's. */
	final ZoneId zone = ZoneId.of(System.getProperty("stubserver.zone", "Asia/Shanghai"));
	private final StubServer server;
	private final List<Measurement> measurements = new ArrayList<Measurement>();
	/** ECG records: {id, userId, checkDate, fc, fcCount, fz, fzCount, sz, szCount, report, diagnosis, image}. */
	private final List<JSONObject> ecgs = new ArrayList<JSONObject>();
	private int nextRunningNumber = 1;
	private int nextRowId = 1;

	Health(StubServer server) throws IOException, JSONException {
		this.server = server;
		loadEcgSeed(new File(server.dataDir, "ecg.txt"));

		server.secured("/open/data/manage.htm", call -> {
			if ("add".equals(call.param("method"))) {
				add(call);
			} else if ("del".equals(call.param("method"))) {
				int runningNumber = call.intParam("id", 0);
				if (!measurements.removeIf(m -> m.userId == call.user.id && m.runningNumber == runningNumber)) {
					throw new StubServer.Refused("记录不存在");
				}
			} else {
				throw new StubServer.Refused("不支持的操作");
			}
			return call.ok();
		});

		server.secured("/open/data/query.htm", call -> {
			if (!"queryPage".equals(call.param("method"))) {
				throw new StubServer.Refused("不支持的操作");
			}
			List<Measurement> list = measurements(call.user, dataType(call));
			int count = Math.max(1, call.intParam("count", 10));
			JSONArray data = new JSONArray();
			for (int i = (Math.max(1, call.intParam("page", 1)) - 1) * count, end = Math.min(list.size(), i + count); i < end; i++) {
				Measurement m = list.get(i);
				int row = m.firstRowId;
				for (Map.Entry<String, Double> item : m.items.entrySet()) {
					data.put(new JSONObject().put("id", row++).put("itemCode", item.getKey()).put("data", item.getValue())
							.put("time", m.time).put("runningNumber", m.runningNumber));
				}
			}
			return call.ok().put("total", list.size()).put("data", data);
		});

		server.secured("/open/data/edQuery.htm", call -> {
			List<JSONObject> list = ecgs(call.user);
			int count = Math.max(1, call.intParam("count", 10));
			JSONArray data = new JSONArray();
			for (int i = (Math.max(1, call.intParam("page", 1)) - 1) * count, end = Math.min(list.size(), i + count); i < end; i++) {
				JSONObject entry = new JSONObject();
				for (String key : new String[] {"id", "checkDate", "fc", "fcCount", "fz", "fzCount", "sz", "szCount"}) {
					entry.put(key, list.get(i).get(key));
				}
				data.put(entry);
			}
			return call.ok().put("total", list.size()).put("data", data);
		});

		server.secured("/patient/ecg/analysis.htm", call -> {
			for (JSONObject ecg : ecgs(call.user)) {
				if (String.valueOf(ecg.getInt("id")).equals(call.param("id").trim())) {
					return call.ok().put("report", ecg.get("report")).put("diagnosis", ecg.get("diagnosis")).put("image", ecg.get("image"));
				}
			}
			throw new StubServer.Refused("心电记录不存在");
		});

		server.secured("/patient/user/healthindex.htm", call -> {
			User target = call.user;
			if ("false".equals(call.param("self"))) {
				target = server.store.userById(call.intParam("userId", 0));
				if (target == null || !server.family.follows(call.user, target.id)) {
					throw new StubServer.Refused("无权查看该成员的数据");
				}
			}
			return series(call, target);
		});

		server.secured("/open/user/oneCheck.htm", call -> {
			int mine = score(call.user);
			int others = 0;
			int beaten = 0;
			for (User other : server.store.users()) {
				if (other != call.user) {
					others++;
					beaten += score(other) < mine ? 1 : 0;
				}
			}
			return call.ok().put("hScore", mine).put("upUser", others == 0 ? 0.0 : round(100.0 * beaten / others, 1).doubleValue());
		});
	}

	/** manage add: one measurement with its rows, the BMI row derived from TZ and SG. */
	private void add(StubServer.Call call) throws Exception {
		String dataType = dataType(call);
		String[] codes = call.param("itemCodes").split(",");
		String[] values = call.param("values").split(",");
		List<String> expected = CODES.get(dataType);
		boolean valid = codes.length == values.length && ("bs".equals(dataType) ? codes.length == 1 && expected.contains(codes[0])
				: codes.length == expected.size() && Arrays.asList(codes).containsAll(expected));
		if (!valid) {
			throw new StubServer.Refused("检查项与数据类型不符");
		}
		long time;
		try {
			time = Long.parseLong(call.required("time"));
		} catch (NumberFormatException e) {
			throw new StubServer.Refused("时间格式错误");
		}
		Measurement m = new Measurement(nextRunningNumber++, nextRowId, call.user.id, dataType, time);
		for (int i = 0; i < codes.length; i++) {
			double value;
			try {
				value = Double.parseDouble(values[i].trim());
			} catch (NumberFormatException e) {
				throw new StubServer.Refused("数值格式错误");
			}
			if (!(value > 0) || Double.isInfinite(value)) {
				throw new StubServer.Refused("数值无效");
			}
			m.items.put(codes[i], value);
		}
		if ("bmi".equals(dataType)) {
			double height = m.items.get("SG") / 100;
			m.items.put("BMI", round(m.items.get("TZ") / (height * height), 2).doubleValue());
		}
		nextRowId += m.items.size();
		measurements.add(m);
		call.user.award("记录" + NAMES.get(dataType), RECORD_POINTS);
	}

	private static String dataType(StubServer.Call call) throws StubServer.Refused {
		String dataType = call.required("dataType");
		if (!CODES.containsKey(dataType)) {
			throw new StubServer.Refused("不支持的数据类型");
		}
		return dataType;
	}

	/** A user's measurements of one dataType, newest first. */
	private List<Measurement> measurements(User user, String dataType) {
		List<Measurement> list = new ArrayList<Measurement>();
		for (Measurement m : measurements) {
			if (m.userId == user.id && m.dataType.equals(dataType)) {
				list.add(m);
			}
		}
		list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.runningNumber, a.runningNumber));
		return list;
	}

	/** A user's ECG records, newest first. */
	private List<JSONObject> ecgs(User user) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ecg : ecgs) {
			if (ecg.optInt("userId") == user.id) {
				list.add(ecg);
			}
		}
		list.sort((a, b) -> Long.compare(b.optLong("checkDate"), a.optLong("checkDate")));
		return list;
	}

	/** healthindex: the slots of the time category in the zone, each with the mean of its readings (per type for bs). */
	private JSONObject series(StubServer.Call call, User target) throws Exception {
		String index = call.param("healthIndex");
		if (!CODES.containsKey(index) && !"ed".equals(index)) {
			throw new StubServer.Refused("不支持的健康指标");
		}
		String category = call.param("timeCategory");
		ZonedDateTime start = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS);
		ChronoUnit unit;
		String step;
		ZonedDateTime end;
		if ("Day".equals(category)) {
			step = "Hour";
			unit = ChronoUnit.HOURS;
			end = start.plusDays(1);
		} else if ("Week".equals(category)) {
			start = start.minusDays(start.getDayOfWeek().getValue() % 7);
			step = "DayOfWeek";
			unit = ChronoUnit.DAYS;
			end = start.plusWeeks(1);
		} else if ("Month".equals(category)) {
			start = start.withDayOfMonth(1);
			step = "Day";
			unit = ChronoUnit.DAYS;
			end = start.plusMonths(1);
		} else if ("Year".equals(category)) {
			start = start.withDayOfYear(1);
			step = "Month";
			unit = ChronoUnit.MONTHS;
			end = start.plusYears(1);
		} else {
			throw new StubServer.Refused("不支持的时间范围");
		}
		List<Long> slots = new ArrayList<Long>();
		for (ZonedDateTime slot = start; slot.isBefore(end); slot = slot.plus(1, unit)) {
			slots.add(slot.toInstant().toEpochMilli());
		}
		long endTime = end.toInstant().toEpochMilli();

		// readings as (time, type, field values), grouped by slot and type
		Map<String, List<Map<String, Double>>> groups = new TreeMap<String, List<Map<String, Double>>>();
		if ("ed".equals(index)) {
			for (JSONObject ecg : ecgs(target)) {
				Map<String, Double> fields = new HashMap<String, Double>();
				for (String key : new String[] {"fc", "fcCount", "fz", "fzCount", "sz", "szCount"}) {
					fields.put(key, ecg.getDouble(key));
				}
				group(groups, slots, endTime, ecg.getLong("checkDate"), "", fields);
			}
		} else {
			for (Measurement m : measurements(target, index)) {
				Map<String, Double> fields = new HashMap<String, Double>();
				String type = "";
				for (Map.Entry<String, Double> item : m.items.entrySet()) {
					fields.put(FIELDS.get(item.getKey()), item.getValue());
					type = "bs".equals(index) ? item.getKey() : "";
				}
				group(groups, slots, endTime, m.time, type, fields);
			}
		}

		JSONArray data = new JSONArray();
		for (Map.Entry<String, List<Map<String, Double>>> group : groups.entrySet()) {
			String[] key = group.getKey().split("\\|", -1);
			JSONObject value = new JSONObject();
			for (String field : group.getValue().get(0).keySet()) {
				double sum = 0;
				for (Map<String, Double> fields : group.getValue()) {
					sum += fields.get(field);
				}
				value.put(field, round(sum / group.getValue().size(), DECIMALS.get("value".equals(field) ? index : field)));
			}
			JSONObject entry = new JSONObject().put("time", slots.get(Integer.parseInt(key[0])));
			entry.put("value", value.has("value") ? value.get("value") : value);
			if (!key[1].isEmpty()) {
				entry.put("type", key[1]);
			}
			data.put(entry);
		}
		return call.ok().put("message", "").put("healthIndex", index.toUpperCase()).put("timeCategory", category).put("step", step)
				.put("startTime", slots.get(0)).put("endTime", endTime).put("data", data);
	}

	/** Adds a reading to the group of its slot and type, if it falls in the range. */
	private static void group(Map<String, List<Map<String, Double>>> groups, List<Long> slots, long endTime, long time, String type,
			Map<String, Double> fields) {
		if (time < slots.get(0) || time >= endTime) {
			return;
		}
		int slot = slots.size() - 1;
		while (slots.get(slot) > time) {
			slot--;
		}
		groups.computeIfAbsent(String.format("%03d|%s", slot, type), k -> new ArrayList<Map<String, Double>>()).add(fields);
	}

	/** A value rounded half up: an int for 0 decimals. */
	static Number round(double value, int decimals) {
		BigDecimal rounded = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
		return decimals == 0 ? (Number) rounded.intValue() : (Number) rounded.doubleValue();
	}

	/** A user's latest reading of each index (ECG, HR, BP, BS, BO, BMI), as far as there are records. */
	List<Reading> readings(User user) {
		List<Reading> readings = new ArrayList<Reading>();
		List<JSONObject> ecgList = ecgs(user);
		if (!ecgList.isEmpty()) {
			JSONObject ecg = ecgList.get(0);
			double fc = ecg.optDouble("fc");
			double most = Math.max(ecg.optDouble("fz"), ecg.optDouble("sz"));
			int rating = fc == 0 && most < 1 ? 0 : fc == 0 && most < 5 ? 1 : 2;
			readings.add(new Reading("心电 房颤" + ecg.optInt("fcCount") + "次 房早" + ecg.optInt("fzCount") + "次 室早" + ecg.optInt("szCount") + "次",
					rating, rating == 0 ? null : "心电异常"));
		}
		Map<String, Double> hr = latest(user, "hr");
		if (hr != null) {
			double value = hr.get("XL");
			readings.add(rate("心率 " + plain(value) + "次/分钟", value, 60, 100, 50, 120, "心率偏慢", "心率偏快"));
		}
		Map<String, Double> bp = latest(user, "bp");
		if (bp != null) {
			double high = bp.get("SSY");
			readings.add(rate("血压 " + plain(high) + "/" + plain(bp.get("SZY")) + "mmHg", high, 90, 130, 70, 139, "血压偏低", "血压偏高"));
		}
		Map<String, Double> bs = latest(user, "bs");
		if (bs != null) {
			double value = bs.values().iterator().next();
			readings.add(rate("血糖 " + plain(value) + "mmol/L", value, 3.9, 6.1, 2.8, 7, "血糖偏低", "血糖偏高"));
		}
		Map<String, Double> ox = latest(user, "ox");
		if (ox != null) {
			double value = ox.get("XY");
			readings.add(rate("血氧 " + plain(value) + "%", value, 93, Double.MAX_VALUE, 90, Double.MAX_VALUE, "血氧偏低", null));
		}
		Map<String, Double> bmi = latest(user, "bmi");
		if (bmi != null) {
			readings.add(bmiReading(bmi.get("BMI")));
		}
		return readings;
	}

	/** The reading of a BMI value (also used for the profile's weight and height). */
	static Reading bmiReading(double bmi) {
		return rate("BMI " + plain(bmi), bmi, 18.5, 24, 15.5, 28, "偏瘦", "超重");
	}

	/** Whether the user has a measurement of the dataType. */
	boolean recorded(User user, String dataType) {
		return latest(user, dataType) != null;
	}

	private Map<String, Double> latest(User user, String dataType) {
		List<Measurement> list = measurements(user, dataType);
		return list.isEmpty() ? null : list.get(0).items;
	}

	/** Rates a value: normal within [goodLow, goodHigh), slightly off within [low, high), else off. */
	private static Reading rate(String text, double value, double goodLow, double goodHigh, double low, double high,
			String lowCondition, String highCondition) {
		int rating = value >= goodLow && value < goodHigh ? 0 : value >= low && value < high ? 1 : 2;
		return new Reading(text, rating, rating == 0 ? null : value < goodLow ? lowCondition : highCondition);
	}

	private static String plain(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/** The health score, 0-100: the mean over the latest readings of 100 (normal), 60 (slightly off) or 30 (off); 0 without records. */
	int score(User user) {
		List<Reading> readings = readings(user);
		if (readings.isEmpty()) {
			return 0;
		}
		int sum = 0;
		for (Reading reading : readings) {
			sum += new int[] {100, 60, 30}[reading.rating];
		}
		return Math.round((float) sum / readings.size());
	}

	/**
	 * ECG seed: one JSON object a line ({phone, hoursAgo, fc, fcCount, fz, fzCount, sz, szCount, report:[...],
	 * diagnosis:[...]}); # starts a comment. checkDate is hoursAgo before start-up, to the minute.
	 */
	private void loadEcgSeed(File file) throws IOException, JSONException {
		if (!file.isFile()) {
			return;
		}
		long now = System.currentTimeMillis() / 60000 * 60000;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			JSONObject seed = new JSONObject(line);
			User user = server.store.userByPhone(seed.getString("phone"));
			if (user == null) {
				throw new IllegalArgumentException("ecg.txt: no seed user with phone " + seed.getString("phone"));
			}
			JSONObject ecg = new JSONObject().put("id", ecgs.size() + 1).put("userId", user.id)
					.put("checkDate", now - seed.getLong("hoursAgo") * 3600000L);
			for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!key.equals("phone") && !key.equals("hoursAgo")) {
					ecg.put(key, seed.get(key));
				}
			}
			String path = "/ecg/" + ecg.getInt("id") + ".png";
			server.store.saveFileAt(path, renderEcg(ecg.getInt("fzCount") + ecg.getInt("szCount") > 0), "image/png");
			ecgs.add(ecg.put("image", server.store.baseUrl + path));
		}
	}

	/** Draws an ECG strip on the usual grid; a record with premature beats gets one early beat. */
	private static byte[] renderEcg(boolean premature) throws IOException {
		int width = 600;
		int height = 200;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xFF, 0xF4, 0xF4));
		g.fillRect(0, 0, width, height);
		for (int x = 0; x <= width; x += 10) {
			g.setColor(x % 50 == 0 ? new Color(0xF0, 0xA0, 0xA0) : new Color(0xF8, 0xD8, 0xD8));
			g.drawLine(x, 0, x, height);
		}
		for (int y = 0; y <= height; y += 10) {
			g.setColor(y % 50 == 0 ? new Color(0xF0, 0xA0, 0xA0) : new Color(0xF8, 0xD8, 0xD8));
			g.drawLine(0, y, width, y);
		}
		// one beat: P wave, QRS complex, T wave, as (dx, dy) from the baseline
		int[][] beat = {{0, 0}, {8, -6}, {16, 0}, {24, 0}, {27, 8}, {32, -70}, {37, 20}, {41, 0}, {56, 0}, {66, -14}, {78, 0}};
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1.6f));
		int baseline = 120;
		int lastX = 0;
		int index = 0;
		for (int start = 10; start + 80 < width; start += 100, index++) {
			int beatStart = premature && index == 3 ? start - 20 : start;
			g.drawLine(lastX, baseline, beatStart, baseline);
			for (int i = 1; i < beat.length; i++) {
				g.drawLine(beatStart + beat[i - 1][0], baseline + beat[i - 1][1], beatStart + beat[i][0], baseline + beat[i][1]);
			}
			lastX = beatStart + beat[beat.length - 1][0];
		}
		g.drawLine(lastX, baseline, width, baseline);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
