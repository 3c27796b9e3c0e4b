package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Family "attention" links (server-spec section 3): whom a user follows, under which nickname. */
final class Family {

	static final class Link {
		final int targetId;
		String nickName;
		final int sort;

		Link(int targetId, String nickName, int sort) {
			this.targetId = targetId;
			this.nickName = nickName;
			this.sort = sort;
		}
	}

	private final StubServer server;
	private final Map<Integer, List<Link>> links = new HashMap<Integer, List<Link>>();

	Family(StubServer server) {
		this.server = server;
		server.secured("/open/family/queryAttention.htm", call -> call.ok().put("data", entries(call.user)));
		server.secured("/open/family/addAttention.htm", call -> {
			User target = server.store.userByPhone(call.required("fphone"));
			if (target == null || !server.store.checkPassword(target, call.param("fpassword"))) {
				throw new StubServer.Refused("手机号或密码错误");
			}
			if (target == call.user) {
				throw new StubServer.Refused("不能添加自己");
			}
			if (link(call.user, target.phone) != null) {
				throw new StubServer.Refused("该成员已添加");
			}
			String nickName = call.param("nickName");
			if (nickName.length() > 20) {
				throw new StubServer.Refused("昵称过长");
			}
			linksOf(call.user).add(new Link(target.id, nickName, call.intParam("sort", 0)));
			return call.ok();
		});
		server.secured("/open/family/editAttention.htm", call -> {
			Link link = requiredLink(call);
			link.nickName = call.param("nickName");
			return call.ok();
		});
		server.secured("/open/family/delAttention.htm", call -> {
			linksOf(call.user).remove(requiredLink(call));
			return call.ok();
		});
	}

	private Link requiredLink(StubServer.Call call) throws StubServer.Refused {
		Link link = link(call.user, call.param("fphone"));
		if (link == null) {
			throw new StubServer.Refused("该成员不存在");
		}
		return link;
	}

	private List<Link> linksOf(User owner) {
		List<Link> list = links.get(owner.id);
		if (list == null) {
			list = new ArrayList<Link>();
			links.put(owner.id, list);
		}
		return list;
	}

	private Link link(User owner, String phone) {
		for (Link link : linksOf(owner)) {
			if (server.store.userById(link.targetId).phone.equals(phone)) {
				return link;
			}
		}
		return null;
	}

	/** Whether the owner follows the target (or is the target). */
	boolean follows(User owner, int targetId) {
		if (owner.id == targetId) {
			return true;
		}
		for (Link link : linksOf(owner)) {
			if (link.targetId == targetId) {
				return true;
			}
		}
		return false;
	}

	/** The owner's own entry first, then the followed members by sort. */
	JSONArray entries(User owner) throws JSONException {
		JSONArray data = new JSONArray();
		data.put(entry(owner, owner.name(), true));
		List<Link> sorted = new ArrayList<Link>(linksOf(owner));
		sorted.sort((a, b) -> Integer.compare(a.sort, b.sort));
		for (Link link : sorted) {
			data.put(entry(server.store.userById(link.targetId), link.nickName, false));
		}
		return data;
	}

	private JSONObject entry(User user, String nickName, boolean self) throws JSONException {
		return new JSONObject().put("userId", user.id).put("chineseName", user.name()).put("nickName", nickName)
				.put("headImg", user.profile.optString("headImg")).put("fphone", user.phone).put("self", self)
				.put("hScore", server.healthScore(user));
	}
}
