/*
 * Stand-in for the game's global highscore server, which is not rebuilt here. It answers the two
 * calls that tritowerhighscore makes and keeps the submitted entries in memory while it runs.
 *
 * Start: java stubs/HighscoreServer.java <port>
 * then point the preference highscore_url at http://127.0.0.1:<port>/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer {
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd - HH:mm:ss");

	/** username, datetime, score, level, speedlevel; in the order submitted. */
	private final List<String[]> entries = new ArrayList<>();
	private final HttpServer server;

	public HighscoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/androidsubmitscore.php", this::submit);
		server.createContext("/androidimportscore.php", this::list);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A GET answers 200 (the game's availability check). A POST carries
	 * nm=username,datetime,score,level,speedlevel,md5 and is answered with one line "code,rank".
	 */
	private synchronized void submit(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, "");
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String nm = query(body).getOrDefault("nm", "");
		String[] f = nm.split(",", -1);
		if (f.length < 6) {
			answer(exchange, "3,0");
			return;
		}
		// The name may hold commas: the last five fields are fixed.
		int n = f.length;
		String username = String.join(",", List.of(f).subList(0, n - 5));
		String datetime = f[n - 5], score = f[n - 4], level = f[n - 3], speed = f[n - 2];
		if (!md5(speed + level + score + datetime + username).equals(f[n - 1])) {
			answer(exchange, "3,0");
			return;
		}
		int points;
		try {
			points = Integer.parseInt(score);
			Integer.parseInt(level);
		} catch (NumberFormatException e) {
			answer(exchange, "3,0");
			return;
		}
		for (String[] e : entries) {
			if (e[0].equals(username) && e[1].equals(datetime) && e[2].equals(score)) {
				answer(exchange, "1,0");
				return;
			}
		}
		// Place among this week's entries, equal scores counted ahead of the new one.
		int place = 1;
		for (String[] e : recent(7)) {
			if (Integer.parseInt(e[2]) >= points) {
				place++;
			}
		}
		entries.add(new String[] {username, datetime, score, level, speed});
		answer(exchange, place > 500 ? "2,500" : "0," + place);
	}

	/** list=1: last 7 days, list=2: last 365 days; skips nm1 and returns the best nm2 as JSON. */
	private synchronized void list(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		List<String[]> best;
		int from, count;
		try {
			best = recent(q.getOrDefault("list", "1").equals("2") ? 365 : 7);
			from = Integer.parseInt(q.getOrDefault("nm1", "0"));
			count = Integer.parseInt(q.getOrDefault("nm2", "10"));
		} catch (NumberFormatException e) {
			answer(exchange, "error");
			return;
		}
		best.sort(Comparator.comparingInt((String[] e) -> Integer.parseInt(e[2])).reversed());
		StringBuilder json = new StringBuilder("[");
		for (int i = from; i < Math.min(best.size(), from + count); i++) {
			String[] e = best.get(i);
			if (json.length() > 1) {
				json.append(',');
			}
			json.append("{\"username\":\"").append(escape(e[0])).append("\",\"datetime\":\"")
					.append(escape(e[1])).append("\",\"level\":").append(e[3])
					.append(",\"score\":").append(e[2]).append('}');
		}
		answer(exchange, json.append(']').toString());
	}

	/** Entries whose own datetime lies within the last given days. */
	private List<String[]> recent(int days) {
		LocalDateTime since = LocalDateTime.now().minusDays(days);
		List<String[]> found = new ArrayList<>();
		for (String[] e : entries) {
			try {
				if (LocalDateTime.parse(e[1], DATE_TIME).isAfter(since)) {
					found.add(e);
				}
			} catch (RuntimeException unparsable) {
			}
		}
		return found;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** JSON string content in plain ASCII, so any reader's charset decodes it. */
	private static String escape(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 32 || c > 126) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HighscoreServer server = new HighscoreServer(Integer.parseInt(args[0]));
		System.out.println("Highscore stand-in at http://127.0.0.1:" + server.port() + "/");
	}
}
