package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A user of the stub server: account data, the profile the app reads, and the score ledger. */
public class User {
	public final int id;
	public String phone;
	public String identity;
	String salt;
	String passwordHash;
	int loginFailures;
	/** The profile fields, in the shape /open/user/profile.htm returns. */
	public final JSONObject profile = new JSONObject();
	/** Score ledger, oldest first: {scoreName, score, time}. */
	public final List<JSONObject> scores = new ArrayList<JSONObject>();

	User(int id, String phone, String identity) throws JSONException {
		this.id = id;
		this.phone = phone;
		this.identity = identity;
		profile.put("userId", id).put("name", "").put("gender", "").put("date", "").put("age", 0)
				.put("reg_time", System.currentTimeMillis()).put("phone", phone).put("identity", identity)
				.put("stature", "").put("weight", "").put("favoriteSpCode", "").put("focusDiCode", "")
				.put("jobCode", "").put("income", "").put("email", "").put("emailVerify", false)
				.put("telphone", "").put("addr", "").put("headImg", "").put("vip", false)
				.put("favoriteIndexes", new JSONArray());
	}

	public String name() {
		return profile.optString("name");
	}

	public int score() throws JSONException {
		int total = 0;
		for (JSONObject entry : scores) {
			total += entry.getInt("score");
		}
		return total;
	}

	/** Records points earned by what the user did. */
	public void award(String scoreName, int points) throws JSONException {
		scores.add(new JSONObject().put("scoreName", scoreName).put("score", points).put("time", System.currentTimeMillis()));
	}
}
