/*
 * Starts the local site once and points the JVM's HTTP proxy at it, so every request to the real
 * host name reaches it. It also logs in one shared account whose session most tests reuse. Each
 * test builds its own Searcher, so callbacks and delay settings do not carry over between tests.
 * Expected codes and values come from the cache data the site loads, in the order the results list
 * them.
 */
package org.ralsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ralsalor.stubs.SiteStub;
import org.ralsalor.util.ImageDecoder;

/**
 * Login, the searches and the decoder, run against the site's stand-in and its data in stubs/.
 */
public class SearcherTest {

	private static final Location LISBON = new Location(38.72, -9.14);
	private static final String IMAGE = "http://www.geocaching.com/ImgGen/seek/CacheInfo.ashx?v=";
	private static Login login;

	@BeforeClass
	public static void startSite() throws IOException {
		// HttpURLConnection reads these properties, so URLs naming the real host go to the
		// loopback server.
		System.setProperty("http.proxyHost", "localhost");
		// Port 0 lets the system pick a free port, which is read back from the bound address.
		System.setProperty("http.proxyPort", Integer.toString(SiteStub.start(0).getAddress().getPort()));
		login = new Login("alice", "secret");
		// The result is not checked; a failed login would surface later as IOException from the
		// searches.
		login.login();
	}

	@Test
	public void loginOpensASession() throws Exception {
		Login carol = new Login("carol", "hunter2");
		// A fresh Login gets its own session, which the owner search below then uses.
		assertTrue(carol.login());
		assertEquals(4, new Searcher(carol).findCachesOwnedBy(new Cacher("bob")).size());
		// A wrong password gets the form back, so login returns false instead of throwing.
		assertFalse(new Login("carol", "wrong").login());
		try {
			// This Login never called login, so it has no session cookie. The site answers 403,
			// and WebClient turns that into IOException.
			new Searcher(new Login("carol", "hunter2")).findCachesOwnedBy(new Cacher("bob"));
			fail("searched without a session");
		} catch (IOException e) {
		}
	}

	@Test
	public void nearestSearchReadsEveryPage() throws Exception {
		// Eight results at four per page need two pages, so this checks that the search follows to
		// the second page and keeps the nearest-first order.
		List<Cache> caches = new Searcher(login).findCachesCloseTo(LISBON, 10);
		assertEquals(Arrays.asList("GC1A01", "GC1A02", "GC1A03", "GC1A04", "GC1A05", "GC1A06", "GC1A07",
				"GC1A08"), codes(caches));
		Cache first = caches.get(0);
		assertEquals("Bread & Butter", first.getName());
		assertEquals("bob", first.getOwner().getName());
		// The type stays the raw code string from the results instead of being mapped to a name.
		assertEquals("2", first.getCacheType());
		assertEquals(7, first.getFavourited());
		assertTrue(first.getAttributes().isEmpty());
		assertEquals(Arrays.asList(Attribute.NEEDS_MAINTENANCE), caches.get(1).getAttributes());
		// West of Greenwich by less than a degree
		assertEquals(Arrays.asList("GC1C01"),
				codes(new Searcher(login).findCachesCloseTo(new Location(51.45, -0.3), 3)));
	}

	@Test
	public void ownerSearchFindsTheOwnersCaches() throws Exception {
		assertEquals(Arrays.asList("GC1A01", "GC1A03", "GC1A08", "GC1B01"),
				codes(new Searcher(login).findCachesOwnedBy(new Cacher("bob"))));
		// An owner name holding an ampersand has to survive query encoding on the way out and HTML
		// escaping on the way back.
		List<Cache> pair = new Searcher(login).findCachesOwnedBy(new Cacher("Toby & Sara"));
		assertEquals(Arrays.asList("GC1C01"), codes(pair));
		assertEquals("Toby & Sara", pair.get(0).getOwner().getName());
		// An owner with no caches gives an empty list, not an exception.
		assertTrue(new Searcher(login).findCachesOwnedBy(new Cacher("nobody")).isEmpty());
	}

	@Test
	public void finderSearchFindsTheFindersCaches() throws Exception {
		// Five finds at four per page span two result pages.
		assertEquals(Arrays.asList("GC1A01", "GC1A02", "GC1A05", "GC1A08", "GC1B01"),
				codes(new Searcher(login).findCachesFoundBy(new Cacher("carol"))));
	}

	@Test
	public void tileSearchLocatesItsCaches() throws Exception {
		List<Cache> caches = new Searcher(login).findCachesAtLocation(LISBON, 14);
		assertEquals(2, caches.size());
		assertEquals("Bread & Butter", caches.get(0).getName());
		assertEquals("Tile Museum", caches.get(1).getName());
		// At zoom 14 the map is 2^22 pixels wide, so one longitude pixel is about 0.0000858
		// degrees. A latitude pixel at 38.7 degrees is smaller by cos 38.7°, about 0.78, so this
		// one bound covers both axes.
		double pixel = 360.0 / (256 << 14);
		// Tile pixels are whole numbers and estimateLocation gives a pixel's corner, so an
		// estimate can sit up to one pixel from the cache's true point.
		assertEquals(38.7212, caches.get(0).getLocation().getLatitude().getValue(), pixel);
		assertEquals(-9.1388, caches.get(0).getLocation().getLongitude().getValue(), pixel);
		assertEquals(38.7330, caches.get(1).getLocation().getLatitude().getValue(), pixel);
		assertEquals(-9.1300, caches.get(1).getLocation().getLongitude().getValue(), pixel);
	}

	@Test
	public void callbacksHearEachCacheInOrder() throws Exception {
		final List<String> heard = new ArrayList<String>();
		Searcher searcher = new Searcher(login);
		// This callback is removed before the search, so "gone" never appears in the list.
		SearchCallback gone = c -> heard.add("gone");
		searcher.registerSearchCallback(c -> heard.add("a " + c.getCacheCode()));
		searcher.registerSearchCallback(gone);
		searcher.registerSearchCallback(c -> heard.add("b " + c.getCacheCode()));
		searcher.unregisterSearchCallback(gone);
		List<String> expected = new ArrayList<String>();
		// For each cache, the expected list has the callbacks in registration order, all before
		// the next cache.
		for (String code : codes(searcher.findCachesOwnedBy(new Cacher("bob")))) {
			expected.add("a " + code);
			expected.add("b " + code);
		}
		assertEquals(expected, heard);
	}

	@Test
	public void delaySpacesRequestsBySeconds() throws Exception {
		Searcher searcher = new Searcher(login);
		// The test expects this two-page finder search to wait at least 2000 ms in total with
		// delays set between 1 and 2 seconds.
		searcher.setUseRandomDelay(true);
		searcher.setMinSeconds(1);
		searcher.setMaxSeconds(2);
		long start = System.currentTimeMillis();
		searcher.findCachesFoundBy(new Cacher("carol"));
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void everyFoundCacheCarriesItsDetails() throws Exception {
		for (Cache c : new Searcher(login).findCachesCloseTo(LISBON, 10)) {
			Cache details = new Cache();
			details.setCacheCode(c.getCacheCode());
			details.populate(login, true);
			assertEquals(details.getCacheSize(), c.getCacheSize());
			// Zero tolerance, so ratings taken from search results must equal the details page
			// exactly.
			assertEquals(details.getDifficultyRating(), c.getDifficultyRating(), 0);
			assertEquals(details.getTerrainRating(), c.getTerrainRating(), 0);
		}
	}

	@Test
	public void decoderLearnsAnUnknownImageAndMatchesItsPixelsLater() throws Exception {
		// Removes the decoder's database file in the working directory, so the decoder starts with
		// nothing learned.
		new File("diftersiz.db").delete();
		ImageDecoder decoder = new ImageDecoder();
		Cache known = new Cache();
		known.setCacheCode("GC1A01");
		// The test expects this decode to write the database file.
		decoder.decode(IMAGE + "Small_1.5_2", known, login);
		assertTrue(new File("diftersiz.db").exists());
		// The same pixels under another URL, for a cache with no code to fetch details by.
		Cache unknown = new Cache();
		decoder.decode(IMAGE + "Small_1.50_2.0", unknown, login);
		// Only the entry learned above can supply these values, found through MatchEntry's pixel
		// equality.
		assertEquals(CacheSize.SMALL, unknown.getCacheSize());
		assertEquals(1.5, unknown.getDifficultyRating(), 0);
		assertEquals(2, unknown.getTerrainRating(), 0);
	}

	@Test
	public void populateFetchesOnceUnlessForced() throws Exception {
		Cache c = new Cache();
		c.setCacheCode("GC1A07");
		// The first call on a new cache always fetches.
		c.populate(login, false);
		assertEquals(CacheSize.OTHER, c.getCacheSize());
		assertEquals(4, c.getDifficultyRating(), 0);
		assertEquals(4.5, c.getTerrainRating(), 0);
		c.setDifficultyRating(1);
		// A hand-set rating does not clear the populated flag, so an unforced call keeps it.
		c.populate(login, false);
		assertEquals(1, c.getDifficultyRating(), 0);
		// A forced call fetches again and overwrites the hand-set value.
		c.populate(login, true);
		assertEquals(4, c.getDifficultyRating(), 0);
	}

	private static List<String> codes(List<Cache> caches) {
		List<String> res = new ArrayList<String>();
		for (Cache c : caches) {
			res.add(c.getCacheCode());
		}
		return res;
	}
}
