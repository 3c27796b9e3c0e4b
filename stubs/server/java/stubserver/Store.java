package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stub server's state, in memory: users, tokens, verify codes and uploaded files. */
public class Store {

	/** How long an SMS or image verify code stays valid. */
	static final long CODE_LIFETIME = 10 * 60 * 1000L;

	static class Code {
		final String code;
		final long expires;

		Code(String code) {
			this.code = code;
			this.expires = System.currentTimeMillis() + CODE_LIFETIME;
		}

		boolean matches(String typed) {
			return System.currentTimeMillis() < expires && code.equalsIgnoreCase(typed.trim());
		}
	}

	static class StoredFile {
		final byte[] bytes;
		final String contentType;

		StoredFile(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}

	final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, Code> smsCodes = new HashMap<String, Code>();
	final Map<String, Code> captchas = new HashMap<String, Code>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private int nextUserId = 10001;
	private int nextFileId = 1;

	Store(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public synchronized User userByPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User userById(int id) {
		return users.get(id);
	}

	public synchronized User userByIdentity(String identity) {
		for (User user : users.values()) {
			if (user.identity.equalsIgnoreCase(identity)) {
				return user;
			}
		}
		return null;
	}

	public synchronized Iterable<User> users() {
		return users.values();
	}

	synchronized User userByToken(String token) {
		Integer id = tokens.get(token);
		return id == null ? null : users.get(id);
	}

	/** Creates a user with its chat mapping; the password is the app's wrapped form. */
	public synchronized User createUser(String phone, String identity, String wrappedPassword) throws JSONException {
		User user = new User(nextUserId++, phone, identity);
		setPassword(user, wrappedPassword);
		user.profile.put("mapping", new JSONObject().put("id", "patient" + user.id).put("passwd", randomText(12)));
		users.put(user.id, user);
		return user;
	}

	synchronized void setPassword(User user, String wrappedPassword) {
		user.salt = randomText(8);
		user.passwordHash = sha256(user.salt + wrappedPassword);
	}

	synchronized boolean checkPassword(User user, String wrappedPassword) {
		return user.passwordHash.equals(sha256(user.salt + wrappedPassword));
	}

	synchronized String issueToken(User user) {
		String token = randomText(32);
		tokens.put(token, user.id);
		return token;
	}

	/** Issues an SMS code for a phone and usage; the console is the SMS gateway stand-in. */
	synchronized String issueSmsCode(String phone, String usage) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone + "|" + usage, new Code(code));
		System.out.println("[SMS] to " + phone + " (" + usage + "): " + code);
		return code;
	}

	/** The SMS code last issued for a phone and usage (what the phone would show). */
	public synchronized String smsCode(String phone, String usage) {
		Code code = smsCodes.get(phone + "|" + usage);
		return code == null ? null : code.code;
	}

	synchronized boolean checkSmsCode(String phone, String usage, String typed) {
		Code code = smsCodes.get(phone + "|" + usage);
		return code != null && code.matches(typed);
	}

	synchronized void consumeSmsCode(String phone, String usage) {
		smsCodes.remove(phone + "|" + usage);
	}

	/** The code of an image verify code, by its key (what the image shows). */
	public synchronized String captchaCode(String key) {
		Code code = captchas.get(key);
		return code == null ? null : code.code;
	}

	/** Stores a file and returns its public URL. */
	public synchronized String saveFile(byte[] bytes, String suffix) {
		String path = "/files/" + (nextFileId++) + "-" + randomText(6) + "." + suffix;
		files.put(path, new StoredFile(bytes, "png".equals(suffix) ? "image/png" : "jpg".equals(suffix) || "jpeg".equals(suffix) ? "image/jpeg" : "application/octet-stream"));
		return baseUrl + path;
	}

	synchronized void saveFileAt(String path, byte[] bytes, String contentType) {
		files.put(path, new StoredFile(bytes, contentType));
	}

	synchronized StoredFile file(String path) {
		return files.get(path);
	}

	String randomText(int length) {
		return new BigInteger(length * 5, random).toString(32);
	}

	/** The app's wrapped form of a password (PasswordUtil.wrap): lower-case MD5 hex of its UTF-8 bytes. */
	public static String wrap(String password) {
		return hex("MD5", password);
	}

	static String sha256(String text) {
		return hex("SHA-256", text);
	}

	private static String hex(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Seed users: one JSON object a line ({phone, password, identity, and profile fields}); # starts a comment. */
	synchronized void loadSeed(File file) throws Exception {
		if (!file.isFile()) {
			return;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			JSONObject seed = new JSONObject(line);
			User user = createUser(seed.getString("phone"), seed.getString("identity"), wrap(seed.getString("password")));
			Accounts.fillFromIdentity(user, user.identity);
			for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!key.equals("phone") && !key.equals("password") && !key.equals("identity")) {
					user.profile.put(key, seed.get(key));
				}
			}
		}
	}
}
