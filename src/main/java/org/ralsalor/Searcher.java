/*
 * Searches the geocaching site for caches by map tile, by distance from a point, by owner and by
 * finder, and returns lists of Cache objects. Each search request goes through the Login's
 * WebClient and waits in doRandomDelay first. Map searches read JSON. The other searches share
 * doSearch, which walks every result page and hands each page to parseSearchResultPage. Each cache
 * is announced to the registered callbacks as soon as it is built, and ImageDecoder fills in each
 * row's size and ratings from its image.
 */
package org.ralsalor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.ralsalor.util.HtmlParser;
import org.ralsalor.util.ImageDecoder;
import org.ralsalor.util.WebClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Searcher {

	/**
	 * Callbacks run synchronously on the searching thread, in registration order. A callback
	 * registered twice hears each cache twice, and unregistering removes one occurrence.
	 */
	private ArrayList<SearchCallback> callbacks = new ArrayList<SearchCallback>();
	/**
	 * Supplies the WebClient for every search request and is passed to ImageDecoder for image
	 * fetches and cache population.
	 */
	private Login login;
	private int minSeconds;
	private int maxSeconds;
	private boolean useRandomDelay;
	/**
	 * Created only when delays are first enabled, so it stays null until then; doRandomDelay reads
	 * it only while delays are on.
	 */
	private Random rand;
	
	/**
	 * One decoder per Searcher, so its learned image matches and its per-URL cache are shared by
	 * every search on this instance.
	 */
	private ImageDecoder imageDecoder;

	public Searcher(Login login) {
		this.login = login;
		this.imageDecoder = new ImageDecoder();
	}

	public void registerSearchCallback(SearchCallback callback) {
		callbacks.add(callback);
	}
	
	public void unregisterSearchCallback(SearchCallback callback) {
		callbacks.remove(callback);
	}

	private void announceCache(Cache c) {
		for (SearchCallback sc : callbacks) {
			sc.found(c);
		}
	}
	
	/**
	 * The x and y parameters come from the location converted for this zoom level, and the
	 * response is read as a sequence of JSON values.
	 */
	public List<Cache> findCachesAtLocation(Location loc, int zoom)
			throws IOException {
		ArrayList<Cache> res = new ArrayList<Cache>();
		StringBuffer locationSearch = new StringBuffer(
				"http://www.geocaching.com/map/beta/map.info?x=");
		locationSearch.append(loc.getLongitudeGsJson(zoom));
		locationSearch.append("&y=");
		locationSearch.append(loc.getLatitudeGsJson(zoom));
		locationSearch.append("&z=");
		locationSearch.append(Integer.toString(zoom));

		WebClient client = login.getClient();
		
		doRandomDelay();
		
		client.setRequestMethod("GET");
		client.goTo(locationSearch.toString());

		String jsonContent = client.getContentsAsString().trim();

		JSONTokener jtok = new JSONTokener(jsonContent);
		try {
			// Each JSON object holds a features array plus base and size pairs, and every
			// feature's pix pair is combined with them to estimate that cache's location. Values
			// that are not objects are printed and skipped.
			while (jtok.more()) {
				Object o = jtok.nextValue();
				if (o instanceof JSONObject) {
					JSONObject obj = (JSONObject) o;
					JSONArray features = (JSONArray) obj.get("features");
					JSONArray base = (JSONArray) obj.get("base");
					System.out.println("Base: " + base);
					JSONArray size = (JSONArray) obj.get("size");
					System.out.println("Size: " + size);
					for (int x = 0; x < features.length(); x++) {
						JSONObject cacheDescription = (JSONObject) features
								.get(x);
						String id = cacheDescription.getString("id");
						JSONArray pixels = (JSONArray) cacheDescription
								.get("pix");
						String name = cacheDescription.getString("t");
						System.out.println(id + " " + name);
						
						Cache c = new Cache();
						c.setName(name);
						c.estimateLocation(pixels.getInt(0), pixels.getInt(1),
								base.getInt(0), base.getInt(1), size.getInt(0),
								size.getInt(1));
						res.add(c);
						announceCache(c);
					}
				} else {
					System.out.println("Non-JSON Object:" + o);
				}
			}
		} catch (JSONException e) {
			// Missing keys and unreadable values surface as JSONException and are rethrown as
			// IOException, so callers catch one type.
			throw new IOException(e);
		}

		return res;
	}

	public List<Cache> findCachesCloseTo(Location loc, double maxDistance)
			throws IOException, ParseException {
		List<Cache> res = new ArrayList<Cache>();
		// maxDistance is taken as kilometres and converted to miles: 10 becomes about 6.214.
		double mileMaxDistance = maxDistance / 1.609344;

		String queryString = "http://www.geocaching.com/seek/nearest.aspx?lat_ns=";
		// The hemisphere is sent as a signed 1 with the absolute degree after it, so a latitude of
		// -33.5 gives lat_ns=-1.
		if (loc.getLatitude().getValue() < 0) {
			queryString += "-";
		}
		queryString += "1&lat_h=";
		queryString += Math.abs(loc.getLatitude().getDegree());
		queryString += "&lat_mmss=";
		queryString += loc.getLatitude().getMinutesWithFractions();
		queryString += "&long_ew=";
		if (loc.getLongitude().getValue() < 0) {
			queryString += "-";
		}
		queryString += "1&long_h=";
		queryString += Math.abs(loc.getLongitude().getDegree());
		queryString += "&long_mmss=";
		queryString += loc.getLongitude().getMinutesWithFractions();
		queryString += "&dist=" + mileMaxDistance + "&submit8=Search";

		doSearch(res, queryString);

		return res;
	}

	/**
	 * Fetches page 1 by GET, reads the page count from its pager text, then requests pages 2
	 * through that count by POST, appending every parsed row to res.
	 */
	private void doSearch(List<Cache> res, String queryString)
			throws IOException, ParseException {
		WebClient client = login.getClient();
		
		doRandomDelay();
		
		client.setRequestMethod("GET");
		client.goTo(queryString);

		String content = client.getContentsAsString().trim();

		String countString = HtmlParser.getContent("Page: <b>1</b> of <b>",
				"</b>", content);
		// Without the pager text only page 1 is parsed; "Page: <b>1</b> of <b>3</b>" makes the
		// loop post twice more.
		int totalPages = 1;
		if (countString != null) {
			totalPages = Integer.parseInt(countString);
		}

		// process page 1

		parseSearchResultPage(content, res);

		for (int x = 2; x <= totalPages; x++) {

			// The form fields are taken from the page just received, because content is replaced
			// on each pass. The post back names a pager control as its event target, and its
			// response is parsed as the next page.
			HashMap<String, String> inputs = HtmlParser.getViewState(content);
			inputs.put("__EVENTTARGET", "ctl00$ContentBody$pgrTop$ctl08");
			
			doRandomDelay();
			
			client.setRequestMethod("POST");
			client.submitForm(queryString, inputs);

			content = client.getContentsAsString().trim();

			parseSearchResultPage(content, res);
		}
	}

	/**
	 * Decodes HTML entities, isolates the results table and parses only rows with exactly 11
	 * cells; other rows, and pages without the table, add nothing.
	 */
	private void parseSearchResultPage(String content, List<Cache> res)
			throws IOException, ParseException {
		content = HtmlParser.convertHtmlChar(content);
		String resultTable = HtmlParser
				.getContent(
						"<table class=\"SearchResultsTable Table\">",
						"</table>", content);
		if (resultTable == null) {
			return;
		}

		List<String> tableRows = HtmlParser.getAllInstances("<tr class=",
				"</tr>", resultTable);
		for (String row : tableRows) {
			List<String> tds = HtmlParser.getAllInstances("<td", "</td>", row);
			if (tds.size() == 11) {
				Cache c = new Cache();
				
				// Cell 2's title attribute is read up to its first space, stripped of quotes and
				// parsed as the favourite count.
				String favouriteCell = tds.get(2);
				String favouriteContent = HtmlParser.getContent("title=\"",
						" ", favouriteCell);
				favouriteContent = favouriteContent.replaceAll("\"", "");
				c.setFavourited(Integer.parseInt(favouriteContent));
				
				String typeCell = tds.get(4);
				String typeImage = HtmlParser.getContent(
						"<img src=\"http://www.geocaching.com/images/wpttypes/",
						".gif", typeCell);
				c.setCacheType(typeImage);
				
				String mainCell = tds.get(5);
				c.setName(HtmlParser.getContent("<span>", "</span>", mainCell));
				String details = HtmlParser.getContent(
						"<span class=\"small\">", "</span>", mainCell).trim();
				// The details text is split on bars, so "by owner | CODE" gives the owner "owner"
				// and the cache code "CODE".
				String[] detail = details.split("\\|");
				c.setOwner(new Cacher(detail[0].trim().replaceFirst("by ", "")));
				c.setCacheCode(detail[1].trim());
				
				String attributeCell = tds.get(6);
				if (attributeCell.contains("img title=\"Needs maintenance\"")) {
					c.getAttributes().add(Attribute.NEEDS_MAINTENANCE);
				}

				// A relative image path in cell 7 is made absolute and decoded to set the cache's
				// size, difficulty and terrain; rows without one skip the decoder.
				String typeImageUrl = HtmlParser.getContent("src=\"../", "\"",
						tds.get(7));
				if (typeImageUrl != null) {
					this.imageDecoder.decode("http://www.geocaching.com/"
							+ typeImageUrl, c, login);
				}

				announceCache(c);
				res.add(c);
			}
		}

	}

	public List<Cache> findCachesOwnedBy(Cacher owner) throws IOException,
			ParseException {
		ArrayList<Cache> res = new ArrayList<Cache>();
		String queryString = "http://www.geocaching.com/seek/nearest.aspx?u=";
		String queryEnd = "&submit4=Go";
		// The name is URL-encoded as UTF-8, so spaces or ampersands in it do not break the query.
		String query = queryString + URLEncoder.encode(owner.getName(), StandardCharsets.UTF_8) + queryEnd;
		doSearch(res, query);
		return res;
	}

	public List<Cache> findCachesFoundBy(Cacher finder) throws IOException,
			ParseException {
		ArrayList<Cache> res = new ArrayList<Cache>();
		String queryString = "http://www.geocaching.com/seek/nearest.aspx?ul=";
		String queryEnd = "&submit4=Go";
		String query = queryString + URLEncoder.encode(finder.getName(), StandardCharsets.UTF_8) + queryEnd;
		doSearch(res, query);
		return res;
	}
	
	/**
	 * Waits a random time in [minSeconds, maxSeconds) seconds before each request. maxSeconds must
	 * exceed minSeconds, or nextInt throws. An interrupt just ends the wait.
	 */
	public void doRandomDelay() {
		if (isUseRandomDelay()) {
			int range = maxSeconds - minSeconds;
			// With minSeconds 5 and maxSeconds 10, range is 5, nextInt gives 0 to 4, and the wait
			// is 5 to 9 seconds.
			long sleep = rand.nextInt(range) + minSeconds;
			try {
				Thread.sleep(sleep * 1000);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setMinSeconds(int minSeconds) {
		this.minSeconds = minSeconds;
	}

	public void setMaxSeconds(int maxSeconds) {
		this.maxSeconds = maxSeconds;
	}

	public void setUseRandomDelay(boolean b) {
		if (b && rand == null) {
			rand = new Random();
		}
		useRandomDelay = b;
	}
	
	public boolean isUseRandomDelay() {
		return useRandomDelay;
	}
	
}
