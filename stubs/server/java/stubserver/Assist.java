package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assist documents (server-spec section 6): each user's medical records, help cards, medicine plans and
 * timer attentions, stored as the app sends them with a server-assigned int id and time, and the uploaded
 * images that records and cards name by fileId.
 */
final class Assist {

	private static final String[] KINDS = {"medicalrecord", "helpcard", "medicine", "timerattention"};

	private final StubServer server;
	/** kind, then userId, to the stored documents, oldest first. */
	private final Map<String, Map<Integer, List<JSONObject>>> documents = new HashMap<String, Map<Integer, List<JSONObject>>>();
	/** fileId to the public URL of the uploaded image. */
	private final Map<String, String> fileUrls = new HashMap<String, String>();
	private int nextId = 1;
	private int nextFileId = 1;

	Assist(StubServer server) {
		this.server = server;
		for (String kind : KINDS) {
			documents.put(kind, new HashMap<Integer, List<JSONObject>>());
			server.secured("/patient/assist/" + kind + ".htm", call -> handle(call, kind));
		}
		server.secured("/patient/assist/medicalrecordupload.htm", this::upload);
		server.secured("/patient/assist/helpcardupload.htm", this::upload);
	}

	/** The modes query, add (body), change (body, id) and remove (id). */
	private JSONObject handle(StubServer.Call call, String kind) throws Exception {
		List<JSONObject> list = documents.get(kind).computeIfAbsent(call.user.id, id -> new ArrayList<JSONObject>());
		switch (call.param("mode")) {
		case "query":
			JSONArray content = new JSONArray();
			for (JSONObject document : list) {
				content.put(withUrls(kind, new JSONObject(document.toString())));
			}
			return call.ok().put("content", content);
		case "add":
			list.add(body(call).put("id", nextId++).put("time", System.currentTimeMillis()));
			return call.ok();
		case "change":
			JSONObject old = find(list, call);
			list.set(list.indexOf(old), body(call).put("id", old.getInt("id")).put("time", System.currentTimeMillis()));
			return call.ok();
		case "remove":
			list.remove(find(list, call));
			return call.ok();
		default:
			throw new StubServer.Refused("不支持的操作");
		}
	}

	/** Stores an uploaded image (Base64 content, suffix) and answers its fileId. */
	private JSONObject upload(StubServer.Call call) throws Exception {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(call.required("content"));
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0) {
			throw new StubServer.Refused("图片数据无效");
		}
		String fileId = String.valueOf(nextFileId++);
		fileUrls.put(fileId, server.store.saveFile(bytes, call.param("suffix").isEmpty() ? "jpg" : call.param("suffix")));
		return call.ok().put("fileId", fileId);
	}

	private static JSONObject body(StubServer.Call call) throws StubServer.Refused {
		try {
			return new JSONObject(call.required("body"));
		} catch (JSONException e) {
			throw new StubServer.Refused("数据格式错误");
		}
	}

	/** The caller's document with the form's id. */
	private static JSONObject find(List<JSONObject> list, StubServer.Call call) throws Exception {
		int id = call.intParam("id", -1);
		for (JSONObject document : list) {
			if (document.getInt("id") == id) {
				return document;
			}
		}
		throw new StubServer.Refused("记录不存在");
	}

	/** Fills the image URLs that the app reads from the fileIds it sent. */
	private JSONObject withUrls(String kind, JSONObject document) throws JSONException {
		if ("helpcard".equals(kind)) {
			document.put("headerImageUrl", url(document.optString("headerImageFileId")));
		} else if ("medicalrecord".equals(kind)) {
			JSONArray directories = document.optJSONArray("directories");
			for (int i = 0; directories != null && i < directories.length(); i++) {
				JSONArray images = directories.getJSONObject(i).optJSONArray("images");
				for (int k = 0; images != null && k < images.length(); k++) {
					JSONObject image = images.getJSONObject(k);
					image.put("url", url(image.optString("fileId")));
				}
			}
		}
		return document;
	}

	private String url(String fileId) {
		String url = fileUrls.get(fileId);
		return url == null ? "" : url;
	}
}
