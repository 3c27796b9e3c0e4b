package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Questionnaires (server-spec section 8): each user's submissions with their answers; a questionnaire is
 * submitted once. The questionnaires themselves are the app's assets.
 */
public final class Questionnaires {

	/** userId, then qid, to the submission {qid, allAnswers, score, time}. */
	private final Map<Integer, Map<String, JSONObject>> submissions = new HashMap<Integer, Map<String, JSONObject>>();
	/** The server's state lock, which every request holds. */
	private final Store store;

	Questionnaires(StubServer server) {
		store = server.store;
		server.secured("/patient/questionnaire/query.htm", call -> {
			JSONArray qids = array(call, "qids");
			JSONArray result = new JSONArray();
			for (int i = 0; i < qids.length(); i++) {
				String qid = qids.getString(i);
				result.put(new JSONObject().put("qid", qid).put("submitted", submissionsOf(call.user).containsKey(qid)));
			}
			return call.ok().put("result", result);
		});
		server.secured("/patient/questionnaire/submit.htm", call -> {
			String qid = call.required("qid");
			JSONArray allAnswers = array(call, "allAnswers");
			if (submissionsOf(call.user).containsKey(qid)) {
				throw new StubServer.Refused("您已经填写过该问卷");
			}
			// The score: how many questions were answered (with a choice or a text).
			int score = 0;
			for (int i = 0; i < allAnswers.length(); i++) {
				JSONObject answer = allAnswers.getJSONObject(i);
				JSONArray answers = answer.optJSONArray("answers");
				if (!answer.optString("text").trim().isEmpty() || (answers != null && answers.length() > 0)) {
					score++;
				}
			}
			submissionsOf(call.user).put(qid, new JSONObject().put("qid", qid).put("allAnswers", allAnswers)
					.put("score", score).put("time", System.currentTimeMillis()));
			return call.ok().put("score", String.valueOf(score));
		});
	}

	/** Test hook: a user's submission of a questionnaire ({qid, allAnswers, score, time}), or null. */
	public JSONObject submission(User user, String qid) {
		synchronized (store) {
			return submissionsOf(user).get(qid);
		}
	}

	private Map<String, JSONObject> submissionsOf(User user) {
		return submissions.computeIfAbsent(user.id, id -> new HashMap<String, JSONObject>());
	}

	private static JSONArray array(StubServer.Call call, String name) throws StubServer.Refused {
		try {
			return new JSONArray(call.required(name));
		} catch (JSONException e) {
			throw new StubServer.Refused("数据格式错误");
		}
	}
}
