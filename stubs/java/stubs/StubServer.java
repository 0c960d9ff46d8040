/*
 * 替身：代码中的各个服务器（插件更新、游戏信息、打点、推送广告）合成一个本机 HTTP 服务器，监听 127.0.0.1:80；
 * stubs/hosts 把它们的域名指向本机。数据来自 stubs/games.properties，插件文件是构建时 aapt 生成的 target/plugin-N.apk。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process serves every path from fixed data that is loaded once at start. Any unhandled path,
 * missing plugin file or exception while building a reply gives a 404 with no body. Every request
 * is logged to requests, whether it is answered or not.
 */
public class StubServer {

	/** 收到的请求：参数，另加 "path"；其中 /v5/yx/ 下的是打点 (yxfc, e_cdn) */
	public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	private static final Properties games = new Properties();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try (Reader reader = new InputStreamReader(new FileInputStream("stubs/games.properties"), StandardCharsets.UTF_8)) {
			games.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Only the URL query is read, never a request body. A repeated parameter keeps its last
		// value, and a name without '=' maps to an empty string.
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		query.put("path", path);
		requests.add(query);
		byte[] body = null;
		try {
			if (path.startsWith("/api_sidebar_sdk/")) {
				body = bytes(plugin(query));
			} else if (path.startsWith("/plugins/")) {
				Path file = Paths.get("target", path.substring("/plugins/".length()));
				body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			} else if (path.equals("/production/game.info")) {
				body = bytes(gameInfo(query.get("id")));
			} else if (path.startsWith("/v5/yx/")) {
				body = bytes("ok");
			} else if (path.equals("/api_advert/getAds")) {
				body = bytes(ads(query.get("game_id")));
			}
		} catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** 插件更新：游戏持有的插件比请求的 version 新时给出下载地址和文件的 MD5 */
	private static StringBuilder plugin(Map<String, String> query) throws IOException, NoSuchAlgorithmException {
		String game = query.get("game_id") + ".";
		String file = games.getProperty(game + "plugin");
		if (file == null || Integer.parseInt(games.getProperty(game + "plugin_version")) <= Integer.parseInt(query.get("version"))) {
			return json("status", 0, "msg", "no newer plugin");
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get("target", file)));
		return json("status", 1, "data", json("download_url", games.getProperty(game + "download_url", "http://mobile.game.example/plugins/" + file),
				"md5", String.format("%032x", new BigInteger(1, digest)), "mobile_sdk_version", query.get("sdk_version"),
				"sdk_version", games.getProperty(game + "plugin_version"), "force_update", games.getProperty(game + "force_update")));
	}

	private static StringBuilder gameInfo(String id) {
		if (!games.containsKey(id + ".game_name")) {
			return json("ret", "404", "msg", "unknown game");
		}
		return json("ret", "200", "data", json("game_name", games.getProperty(id + ".game_name"),
				"qipu_id", games.getProperty(id + ".qipu_id"), "game_type", games.getProperty(id + ".game_type"),
				"op_mode", games.getProperty(id + ".op_mode")));
	}

	private static StringBuilder ads(String id) {
		if (!games.containsKey(id + ".is_open")) {
			return json("status", 0, "msg", "no ads for game " + id);
		}
		return json("status", 1, "data", json("is_open", number(id + ".is_open"), "download_mode", number(id + ".download_mode"),
				"next_open_time", number(id + ".next_open_time"), "open_content", games.getProperty(id + ".open_content"),
				"open_url", games.getProperty(id + ".open_url")));
	}

	private static Integer number(String key) {
		return Integer.valueOf(games.getProperty(key));
	}

	/** 键值对成 JSON 对象：String 值加引号，数字和嵌套的对象 (StringBuilder) 原样写入 */
	private static StringBuilder json(Object... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			sb.append(i == 0 ? "\"" : ",\"").append(pairs[i]).append("\":");
			if (value instanceof String) {
				sb.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			} else {
				sb.append(value);
			}
		}
		return sb.append('}');
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static byte[] bytes(CharSequence text) {
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}
}
