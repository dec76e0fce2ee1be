package gameserver;

import com.melnetix.nakedking_orcVer.GameData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's server, which isn't rebuilt: a small HTTP server on this machine that
 * answers the pages HttpRequestTask asks for (base + GameData.pageNames[mode] + query, and
 * version2(e).html for mode 3) in the formats the screens parse, from what it was sent. State is
 * kept in memory. Point the game at it with -Dgameserver.base=http://127.0.0.1:PORT/NakedKing2/.
 */
public class GameServerStandIn implements HttpHandler {
	// Settings, read from system properties; tests may also set the fields.
	public String notice = System.getProperty("gameserver.notice", "");
	public String detail = System.getProperty("gameserver.detail", "");
	public String versionName = System.getProperty("gameserver.versionName", "1.0");
	public int versionCode = Integer.getInteger("gameserver.versionCode", 10);
	public String updateMessage = System.getProperty("gameserver.updateMessage", "A new version is out.");
	public final Set<String> codes = new HashSet<String>(Arrays.asList(System.getProperty("gameserver.codes", "").split(",")));
	public final Set<String> blocked = new HashSet<String>();

	public final Map<String, String> names = new HashMap<String, String>();          // name -> user id
	public final Map<String, String[]> ranks = new HashMap<String, String[]>();      // user id -> {id, name, best score}
	public final Map<String, List<int[]>> posts = new HashMap<String, List<int[]>>(); // user id -> unclaimed {index, title, kind, amount}
	public final Map<String, List<String>> saves = new HashMap<String, List<String>>(); // user id -> mode 12 values, as sent
	public final Set<String> usedCodes = new HashSet<String>();
	public final List<String> purchaseLog = new ArrayList<String>();
	int nextPost = 1;
	HttpServer server;

	public static GameServerStandIn start(int port) throws IOException {
		GameServerStandIn s = new GameServerStandIn();
		s.codes.remove("");
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.server.start(); // no executor: requests are served one at a time, so the maps need no locks
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("game server stand-in: -Dgameserver.base=http://127.0.0.1:" + s.port() + "/NakedKing2/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		int mode = page.startsWith("version2") ? 3 : Arrays.asList(GameData.pageNames).indexOf(page);
		Map<String, String> params = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), params);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String reply = page.length() > 0 ? answer(mode, params) : null;
		byte[] out = (reply == null ? "no such page" : reply).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	// Query and form body alike: a=1&b=2. Values sent unencoded (GET) are kept as they are.
	static void parse(String s, Map<String, String> params) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception e) {}
			params.put(k, v);
		}
	}

	String answer(int mode, Map<String, String> params) {
		String id = params.get("id");
		switch (mode) {
		case 0: // purchase log
			purchaseLog.add(params.toString());
			return "1";
		case 2: { // ranking: {"rank":[id, name, score, ...]}, best first, 50 rows at most
			List<String[]> rows = new ArrayList<String[]>(ranks.values());
			rows.sort((a, b) -> Integer.compare(Integer.parseInt(b[2]), Integer.parseInt(a[2])));
			StringBuilder sb = new StringBuilder();
			for (String[] r : rows.subList(0, Math.min(50, rows.size())))
				for (String v : r) sb.append(sb.length() > 0 ? "," : "").append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			return "{\"rank\":[" + sb + "]}";
		}
		case 3: // [0] any, [1..5] version name, [7..8] version code, [9..] message (GameScreen2)
			return String.format("[%-5.5s]%02d%s", versionName, versionCode, updateMessage);
		case 4:
			return notice;
		case 6: // name check: "1" when the name is free
			return names.containsKey(params.get("name")) ? "0" : "1";
		case 7: { // score upload: the name is registered to this id, the best score kept
			String name = params.get("name");
			int score;
			try { score = Integer.parseInt(params.get("score")); } catch (Exception e) { return "0"; }
			if (id == null || name == null || (names.containsKey(name) && !names.get(name).equals(id))) return "0";
			names.put(name, id);
			String[] old = ranks.get(id);
			ranks.put(id, new String[] { id, name, "" + (old == null ? score : Math.max(score, Integer.parseInt(old[2]))) });
			return "1";
		}
		case 8: // coupon number
		case 15: // event code: "1" the first time, "44" when used before, "0" when unknown
			if (!codes.contains(params.get("num"))) return "0";
			return usedCodes.add(params.get("num") + "/" + id) ? "1" : "44";
		case 9:
			return detail;
		case 10: { // mailbox: {"getpost":[index, title, kind, amount, ...]} or "0" when empty
			List<int[]> list = posts.get(id);
			if (list == null) { // a new player gets welcome posts: 1000 coins and 100 of each resource
				posts.put(id, list = new ArrayList<int[]>());
				list.add(new int[] { nextPost++, 0, 0, 1000 });
				list.add(new int[] { nextPost++, 1, 1, 100 });
			}
			if (list.isEmpty()) return "0";
			StringBuilder sb = new StringBuilder();
			for (int[] post : list)
				for (int v : post) sb.append(sb.length() > 0 ? "," : "").append(v);
			return "{\"getpost\":[" + sb + "]}";
		}
		case 11: { // claim: "1" once for an unclaimed post of this player
			List<int[]> list = posts.get(id);
			if (list != null)
				for (int[] post : list)
					if (("" + post[0]).equals(params.get("num"))) {
						list.remove(post);
						return "1";
					}
			return "0";
		}
		case 12: { // progress upload: the values after num, in the order sent, are the load slots
			String num = params.remove("num");
			if (num == null) return "0";
			saves.put(num, new ArrayList<String>(params.values()));
			return "1";
		}
		case 13: { // restore: {"load":[map, build, unit0..8, lv0..8, dungeon, score, hero0..5, hlv0..5]} or "0"
			List<String> values = saves.get(params.get("num"));
			return values == null ? "0" : "{\"load\":[" + String.join(",", values) + "]}";
		}
		case 16: // block check: "1" only for a blocked id
			return blocked.contains(id) ? "1" : "0";
		}
		return null;
	}
}
