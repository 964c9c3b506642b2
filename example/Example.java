/*
 * Runs a login, a callback and two searches from the command line. The Searcher is built on the
 * Login, so its requests use the session that the login opened. The callback prints each cache as
 * a search parses it, and each search's result count is printed after it returns.
 */
import java.util.List;

import org.ralsalor.Cache;
import org.ralsalor.Location;
import org.ralsalor.Login;
import org.ralsalor.Searcher;

/**
 * Logs in, prints each cache as it is found, and searches near a point and on its map tile.
 * Arguments: name password latitude longitude.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Login login = new Login(args[0], args[1]);
		// A failed login ends the run, because searching without a session cookie fails with
		// IOException.
		if (!login.login()) {
			System.out.println("Login failed for " + args[0]);
			return;
		}
		Location point = new Location(Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		Searcher searcher = new Searcher(login);
		// A cache's owner stays null unless something sets it, so the callback checks it before
		// reading the name.
		searcher.registerSearchCallback(c -> System.out.println(c.getName() + " " + c.getCacheCode()
				+ " by " + (c.getOwner() == null ? null : c.getOwner().getName()) + " " + c.getCacheSize()
				+ " D" + c.getDifficultyRating() + " T" + c.getTerrainRating()));
		List<Cache> near = searcher.findCachesCloseTo(point, 10);
		System.out.println(near.size() + " caches within 10 km");
		// Only the single tile that holds the point at this zoom is searched, so caches close by
		// but across a tile edge are not counted.
		List<Cache> tile = searcher.findCachesAtLocation(point, 14);
		System.out.println(tile.size() + " caches on the zoom 14 tile");
	}
}
