/*
 * Stand-in for Facebook's Graph API, which can't be reached here. It serves on 127.0.0.1 what
 * FacebookExecutor asks, computed from a data file such as stubs/graph-data.json: a page's fields by
 * its id or username, its /feed and /posts (the page's own), and a post's /comments and /likes, with
 * fields, limit, offset, summary=true and paging.next. A missing or wrong access_token gets 400 with
 * an OAuthException, an unknown id or edge 404.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphApiStub {

	private static final Pattern	LIMIT	= Pattern.compile("\\.limit\\((\\d+)\\)");

	private final JSONObject		data;
	private final HttpServer		server;

	public GraphApiStub(String dataFile, int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The graphPrefix that points FacebookExecutor here, such as http://127.0.0.1:8089/.
	 */
	public String prefix() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Every HTTP method is answered as a read, so a POST or DELETE on a post's likes or comments
	 * returns the list here, whereas the Graph API adds or removes a like or comment.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		int code = 200;
		String body;
		try {
			JSONObject answer = null;
			// Only the one access_token in the data file is accepted; the Graph API accepts any
			// valid token, but here every other token gets the 400 OAuthException.
			if (!data.getString("access_token").equals(query.get("access_token"))) {
				code = 400;
				answer = error("Invalid OAuth access token.", "OAuthException", 190);
			} else if ((answer = answer(path, query)) == null) {
				code = 404;
				answer = error("Unsupported get request.", "GraphMethodException", 100);
			}
			body = answer.toString();
		} catch (JSONException e) {
			code = 500;
			body = "{}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static JSONObject error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	/**
	 * The answer to path, or null when nothing there has that id or edge.
	 */
	private JSONObject answer(String[] path, Map<String, String> query) throws JSONException {
		String fields = query.containsKey("fields") ? query.get("fields") : "id";
		JSONArray pages = data.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			JSONArray feed = page.getJSONArray("feed");
			if (path[0].equals(page.getString("id")) || path[0].equals(page.optString("username"))) {
				if (path.length == 1) {
					return select(page, fields, query);
				}
				if (path.length == 2 && (path[1].equals("feed") || path[1].equals("posts"))) {
					JSONArray posts = new JSONArray();
					for (int j = 0; j < feed.length(); j++) {
						JSONObject post = feed.getJSONObject(j);
						if (path[1].equals("feed") || page.getString("id").equals(post.getJSONObject("from").getString("id"))) {
							posts.put(select(post, fields, query));
						}
					}
					return list(posts, path[0] + "/" + path[1], query);
				}
			}
			for (int j = 0; j < feed.length(); j++) {
				JSONObject post = feed.getJSONObject(j);
				if (path.length == 2 && path[0].equals(post.getString("id")) && (path[1].equals("comments") || path[1].equals("likes"))) {
					JSONArray edge = post.optJSONArray(path[1]);
					return list(edge == null ? new JSONArray() : edge, path[0] + "/" + path[1], query);
				}
			}
		}
		return null;
	}

	/**
	 * The id and the asked fields of node; comments and likes as lists, such as
	 * comments.limit(0).summary(true), left out when empty and without a summary.
	 */
	private JSONObject select(JSONObject node, String fields, Map<String, String> query) throws JSONException {
		JSONObject selected = new JSONObject().put("id", node.getString("id"));
		for (String field : fields.split(",")) {
			String name = field.split("\\.")[0];
			if (name.equals("comments") || name.equals("likes")) {
				JSONArray edge = node.optJSONArray(name);
				boolean summary = field.contains(".summary(true)");
				if ((edge != null && edge.length() > 0) || summary) {
					Map<String, String> edgeQuery = new LinkedHashMap<>();
					edgeQuery.put("access_token", query.get("access_token"));
					Matcher limit = LIMIT.matcher(field);
					edgeQuery.put("limit", limit.find() ? limit.group(1) : "25");
					edgeQuery.put("summary", String.valueOf(summary));
					selected.put(name, list(edge == null ? new JSONArray() : edge, node.getString("id") + "/" + name, edgeQuery));
				}
			} else if (!name.equals("feed") && node.has(name)) {
				selected.put(name, node.get(name));
			}
		}
		return selected;
	}

	/**
	 * The items from offset on, limit of them, with paging.next when more remain and the total (and, for
	 * likes, has_liked) when summary=true.
	 */
	private JSONObject list(JSONArray items, String path, Map<String, String> query) throws JSONException {
		int limit = Integer.parseInt(query.containsKey("limit") ? query.get("limit") : "25");
		int offset = Integer.parseInt(query.containsKey("offset") ? query.get("offset") : "0");
		JSONArray page = new JSONArray();
		for (int i = offset; i < Math.min(items.length(), offset + limit); i++) {
			page.put(items.get(i));
		}
		JSONObject list = new JSONObject().put("data", page);
		if (limit > 0 && offset + limit < items.length()) {
			Map<String, String> next = new HashMap<>(query);
			next.put("offset", String.valueOf(offset + limit));
			StringBuilder url = new StringBuilder(prefix() + path);
			for (Map.Entry<String, String> parameter : next.entrySet()) {
				url.append(url.indexOf("?") < 0 ? '?' : '&');
				url.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
			}
			list.put("paging", new JSONObject().put("next", url.toString()));
		}
		if ("true".equals(query.get("summary"))) {
			JSONObject summary = new JSONObject().put("total_count", items.length());
			if (path.endsWith("/likes")) {
				boolean hasLiked = false;
				for (int i = 0; i < items.length(); i++) {
					hasLiked |= items.getJSONObject(i).getString("id").equals(data.getString("user_id"));
				}
				summary.put("has_liked", hasLiked);
			}
			list.put("summary", summary);
		}
		return list;
	}
}
