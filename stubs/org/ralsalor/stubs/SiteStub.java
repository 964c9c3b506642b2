// A stand-in for the geocaching web site, for tests and the example; not the site. It answers the
// library's requests from site.txt beside it. Run from the project's root: java stubs/org/ralsalor/stubs/SiteStub.java PORT
package org.ralsalor.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteStub {

	private static final int PAGE_SIZE = 4;
	private static final String NEXT_PAGE = "ctl00$ContentBody$pgrTop$ctl08";
	private Map<String, String> accounts = new HashMap<String, String>();
	// code, name, owner, type, latitude, longitude, size, difficulty, terrain, favourites,
	// needs maintenance, finders
	private List<String[]> caches = new ArrayList<String[]>();
	private Set<String> sessions = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		SiteStub site = new SiteStub();
		for (String line : Files.readAllLines(Paths.get("stubs/org/ralsalor/stubs/site.txt"))) {
			String[] f = line.split(";", -1);
			if (f[0].equals("account")) {
				site.accounts.put(f[1], f[2]);
			} else {
				site.caches.add(Arrays.copyOfRange(f, 1, f.length));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", site::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String html = null;
		byte[] body = null;
		if (path.equals("/login/default.aspx")) {
			String password = accounts.get(q.get("username"));
			if (password != null && password.equals(q.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				html = "<p>You are logged in as <b>" + escape(q.get("username")) + "</b></p>";
			} else {
				html = viewState("login") + "<form method=\"post\"><input name=\"username\" />"
						+ "<input name=\"password\" type=\"password\" /></form>";
			}
		} else if (cookie == null || !sessions.contains(cookie.replace("session=", ""))) {
			ex.sendResponseHeaders(403, -1);
		} else if (path.equals("/seek/nearest.aspx")) {
			html = results(q);
		} else if (path.equals("/seek/cache_details.aspx")) {
			String[] c = find(q.get("wp"));
			html = "<h2>" + escape(c[1]) + "</h2><p>Size: <b>" + c[6] + "</b> Difficulty: <b>" + c[7]
					+ "</b> Terrain: <b>" + c[8] + "</b></p>";
		} else if (path.equals("/ImgGen/seek/CacheInfo.ashx")) {
			String[] v = q.get("v").split("_");
			BufferedImage image = new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, (int) (Double.parseDouble(v[1]) * 2) << 16 | (int) (Double.parseDouble(v[2]) * 2) << 8);
			image.setRGB(0, 1, v[0].hashCode() & 0xffffff);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		} else if (path.equals("/map/beta/map.info")) {
			body = tile(Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y")), Integer.parseInt(q.get("z")))
					.getBytes(StandardCharsets.UTF_8);
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		if (html != null) {
			body = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
		}
		if (body != null) {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private String results(Map<String, String> q) {
		List<String[]> rows = new ArrayList<String[]>();
		if (q.containsKey("u") || q.containsKey("ul")) {
			for (String[] c : caches) {
				if (c[2].equals(q.get("u")) || Arrays.asList(c[11].split(",")).contains(q.get("ul"))) {
					rows.add(c);
				}
			}
		} else {
			double lat = Integer.parseInt(q.get("lat_ns")) * (Integer.parseInt(q.get("lat_h")) + Double.parseDouble(q.get("lat_mmss")) / 60);
			double lon = Integer.parseInt(q.get("long_ew")) * (Integer.parseInt(q.get("long_h")) + Double.parseDouble(q.get("long_mmss")) / 60);
			for (String[] c : caches) {
				if (miles(lat, lon, c) <= Double.parseDouble(q.get("dist"))) {
					rows.add(c);
				}
			}
			rows.sort(Comparator.comparingDouble(c -> miles(lat, lon, c)));
		}
		if (rows.isEmpty()) {
			return "<p>No caches found.</p>";
		}
		int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int page = NEXT_PAGE.equals(q.get("__EVENTTARGET")) ? Integer.parseInt(q.get("__VIEWSTATE")) + 1 : 1;
		StringBuilder html = new StringBuilder(viewState(Integer.toString(page)));
		html.append("<p>Page: <b>" + page + "</b> of <b>" + pages + "</b></p><table class=\"SearchResultsTable Table\">");
		for (String[] c : rows.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, rows.size()))) {
			html.append("<tr class=\"Data\"><td></td><td></td><td><span title=\"" + c[9] + " favorites\">" + c[9]
					+ "</span></td><td></td><td><img src=\"http://www.geocaching.com/images/wpttypes/" + c[3]
					+ ".gif\" /></td><td><span>" + escape(c[1]) + "</span> <span class=\"small\">by " + escape(c[2])
					+ " | " + c[0] + " | Somewhere</span></td><td>"
					+ (c[10].equals("yes") ? "<img title=\"Needs maintenance\" />" : "")
					+ "</td><td><img src=\"../ImgGen/seek/CacheInfo.ashx?v=" + c[6] + "_" + c[7] + "_" + c[8]
					+ "\" /></td><td></td><td></td><td></td></tr>");
		}
		return html.append("</table>").toString();
	}

	private String tile(int x, int y, int z) {
		long size = 256L << z;
		StringBuilder json = new StringBuilder("{\"base\":[" + 256L * x + "," + 256L * y + "],\"size\":[" + size + ","
				+ size + "],\"features\":[");
		for (String[] c : caches) {
			double r = Math.toRadians(Double.parseDouble(c[4]));
			long px = (long) Math.floor((Double.parseDouble(c[5]) + 180) / 360 * size) - 256L * x;
			long py = (long) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size) - 256L * y;
			if (px >= 0 && px < 256 && py >= 0 && py < 256) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
				json.append("{\"id\":\"" + c[0] + "\",\"t\":\"" + c[1].replace("\"", "\\\"") + "\",\"pix\":[" + px
						+ "," + py + "]}");
			}
		}
		return json.append("]}").toString();
	}

	private String[] find(String code) {
		for (String[] c : caches) {
			if (c[0].equals(code)) {
				return c;
			}
		}
		throw new IllegalArgumentException("no cache " + code);
	}

	private static double miles(double lat, double lon, String[] c) {
		double lat2 = Math.toRadians(Double.parseDouble(c[4]));
		double h = Math.pow(Math.sin((lat2 - Math.toRadians(lat)) / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(Double.parseDouble(c[5]) - lon) / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	/**
	 * In ASP.NET pages like the real site, __VIEWSTATE holds an opaque encoded page state, but
	 * this stub puts a plain string there instead: "login" on the login form and the shown page
	 * number on search results, which results parses back and adds one to when the next-page
	 * control posts.
	 */
	private static String viewState(String value) {
		return "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + value + "\" />";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> res = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				res.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return res;
	}
}
