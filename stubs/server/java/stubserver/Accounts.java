/*
 * Registers handlers with the StubServer for image and SMS verify codes, registration, login,
 * password reset and change, phone change, profile reading and editing, head image upload, score
 * history and favourite indexes; routes added with open run without a login, and those added with
 * secured act on call.user. All state lives in the shared Store: captchas, SMS codes, users and
 * saved files. Most failures are thrown as StubServer.Refused. Login instead returns a status-0
 * object whose hasIdentCode turns true once a user's failures reach three, after which every
 * attempt removes the captcha key it sends. Each captcha's code is also printed to standard
 * output.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** Verify codes, accounts and the profile (server-spec sections 1 and 2). */
final class Accounts {

	/** Failed logins of one phone after which the image verify code is required. */
	static final int FAILURES_BEFORE_CODE = 3;

	private Accounts() {
	}

	static void register(StubServer server) {
		Store store = server.store;

		server.open("/open/service.htm", call -> {
			if (!"pull".equals(call.param("method"))) {
				throw new StubServer.Refused("不支持的操作");
			}
			String key = store.randomText(16);
			String code = store.randomText(4).toUpperCase();
			store.captchas.put(key, new Store.Code(code));
			store.saveFileAt("/captcha/" + key + ".png", renderCode(code), "image/png");
			System.out.println("[captcha] " + key + ": " + code);
			return call.ok().put("key", key).put("url", store.baseUrl + "/captcha/" + key + ".png");
		});

		server.open("/open/user/getCheckVal.htm", call -> {
			String phone = call.required("phone");
			String usage = call.required("usage");
			boolean known = store.userByPhone(phone) != null;
			if ("Reset".equals(usage) ? !known : known) {
				throw new StubServer.Refused(known ? "该手机号已注册" : "该手机号未注册");
			}
			store.issueSmsCode(phone, usage);
			return call.ok();
		});

		server.open("/open/user/isValidCheckVal.htm", call -> {
			if (!store.checkSmsCode(call.param("phone"), call.param("usage"), call.param("checkNum"))) {
				throw new StubServer.Refused("验证码与手机号不匹配");
			}
			return call.ok();
		});

		server.open("/open/user/checkUserIdValid.htm", call -> {
			if (store.userByIdentity(call.required("userId")) != null) {
				throw new StubServer.Refused("身份证号码已被注册");
			}
			return call.ok();
		});

		server.open("/open/user/reg.htm", call -> {
			String phone = call.required("phone");
			String identity = call.required("userId");
			if (!store.checkSmsCode(phone, "Register", call.param("checkNum"))) {
				throw new StubServer.Refused("验证码与手机号不匹配");
			}
			if (store.userByPhone(phone) != null) {
				throw new StubServer.Refused("该手机号已注册");
			}
			if (store.userByIdentity(identity) != null) {
				throw new StubServer.Refused("身份证号码已被注册");
			}
			store.consumeSmsCode(phone, "Register");
			User user = store.createUser(phone, identity, call.required("password"));
			user.profile.put("stature", call.param("stature"));
			fillFromIdentity(user, identity);
			user.award("注册", 10);
			return call.ok();
		});

		server.open("/open/user/login.htm", call -> {
			User user = store.userByPhone(call.param("phone"));
			if (user == null) {
				throw new StubServer.Refused("该手机号未注册");
			}
			boolean codeRequired = user.loginFailures >= FAILURES_BEFORE_CODE;
			if (codeRequired) {
				Store.Code code = store.captchas.remove(call.param("key"));
				if (code == null || !code.matches(call.param("value"))) {
					return refusal(user, "验证码错误");
				}
			}
			if (!store.checkPassword(user, call.param("password"))) {
				user.loginFailures++;
				return refusal(user, user.loginFailures >= FAILURES_BEFORE_CODE ? "密码错误，请输入验证码" : "密码错误");
			}
			user.loginFailures = 0;
			return call.ok().put("userId", user.id).put("token", store.issueToken(user)).put("familyData", server.familyData(user));
		});

		server.open("/open/user/lost.htm", call -> {
			String phone = call.required("phone");
			User user = store.userByPhone(phone);
			if (user == null || !store.checkSmsCode(phone, "Reset", call.param("checkNum"))) {
				throw new StubServer.Refused("验证码与手机号不匹配");
			}
			store.consumeSmsCode(phone, "Reset");
			store.setPassword(user, call.required("password"));
			return call.ok();
		});

		server.secured("/open/user/password.htm", call -> {
			if (!store.checkPassword(call.user, call.param("password"))) {
				throw new StubServer.Refused("原密码错误");
			}
			store.setPassword(call.user, call.required("newpassword"));
			return call.ok();
		});

		server.secured("/open/user/changePhone.htm", call -> {
			String phone = call.required("newPhone");
			if (!store.checkSmsCode(phone, "ChangeMobile", call.param("checkNum"))) {
				throw new StubServer.Refused("验证码与手机号不匹配");
			}
			if (store.userByPhone(phone) != null) {
				throw new StubServer.Refused("该手机号已注册");
			}
			store.consumeSmsCode(phone, "ChangeMobile");
			call.user.phone = phone;
			call.user.profile.put("phone", phone);
			return call.ok();
		});

		server.secured("/open/user/profile.htm", call ->
				new JSONObject(call.user.profile.toString()).put("status", 1).put("score", call.user.score()));

		server.secured("/open/user/profileEdit.htm", call -> {
			String[][] limits = {{"name", "10"}, {"addr", "50"}, {"telphone", "20"}, {"email", "40"}};
			for (String[] limit : limits) {
				if (call.param(limit[0]).length() > Integer.parseInt(limit[1])) {
					throw new StubServer.Refused(limit[0] + "过长");
				}
			}
			// the ranges the profile screen offers: height 100-220 CM, weight 35-200 KG ("" when not set)
			String[][] ranges = {{"stature", "100", "220", "身高须在100-220CM之间"}, {"weight", "35", "200", "体重须在35-200KG之间"}};
			for (String[] range : ranges) {
				String value = call.param(range[0]);
				if (!value.isEmpty() && (!value.matches("\\d{1,3}") || Integer.parseInt(value) < Integer.parseInt(range[1]) || Integer.parseInt(value) > Integer.parseInt(range[2]))) {
					throw new StubServer.Refused(range[3]);
				}
			}
			for (String field : new String[] {"name", "gender", "stature", "weight", "favoriteSpCode", "focusDiCode", "jobCode", "income", "email", "telphone", "addr"}) {
				call.user.profile.put(field, call.param(field));
			}
			return call.ok();
		});

		server.secured("/open/user/uploadHeadImg.htm", call -> {
			byte[] image = Base64.getMimeDecoder().decode(call.required("file"));
			String url = store.saveFile(image, call.param("imageSuffix").isEmpty() ? "png" : call.param("imageSuffix"));
			call.user.profile.put("headImg", url);
			return call.ok().put("headImg", url);
		});

		server.secured("/open/user/scoreInfo.htm", call -> {
			int page = Math.max(1, call.intParam("page", 1));
			int count = Math.max(1, call.intParam("count", 10));
			JSONArray data = new JSONArray();
			int size = call.user.scores.size();
			for (int i = size - 1 - (page - 1) * count; i >= 0 && data.length() < count; i--) {
				data.put(call.user.scores.get(i));
			}
			return call.ok().put("total", size).put("data", data);
		});

		server.secured("/patient/user/favoriteIndexes.htm", call -> {
			call.user.profile.put("favoriteIndexes", new JSONArray(call.required("favoriteIndexes")));
			return call.ok();
		});
	}

	/** A failed login, telling the app when the image verify code is needed. */
	private static JSONObject refusal(User user, String message) throws Exception {
		return new JSONObject().put("status", 0).put("error", message)
				.put("hasIdentCode", user.loginFailures >= FAILURES_BEFORE_CODE);
	}

	/** Birthday, age and gender from an 18-digit identity number. */
	static void fillFromIdentity(User user, String identity) throws Exception {
		if (identity.length() != 18) {
			return;
		}
		Calendar birthday = Calendar.getInstance();
		birthday.clear();
		birthday.set(Integer.parseInt(identity.substring(6, 10)), Integer.parseInt(identity.substring(10, 12)) - 1, Integer.parseInt(identity.substring(12, 14)));
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < birthday.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		user.profile.put("date", String.valueOf(birthday.getTimeInMillis())).put("age", age)
				.put("gender", (identity.charAt(16) - '0') % 2 == 1 ? "1" : "0");
	}

	/** Draws a verify code into a PNG. */
	static byte[] renderCode(String code) throws Exception {
		BufferedImage image = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 60);
		g.setColor(new Color(0x33, 0x66, 0x99));
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
		g.drawString(code, 20, 44);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
