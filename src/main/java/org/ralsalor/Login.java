/*
 * Holds one pair of credentials and one WebClient. login fetches the form, adds the name and
 * password to the page's hidden view-state fields, and posts them back. Afterwards the same
 * client, shared through getClient, carries the session for searches and populate.
 */
package org.ralsalor;

import java.io.IOException;
import java.util.HashMap;

import org.ralsalor.util.HtmlParser;
import org.ralsalor.util.WebClient;

/**
 * Logs in to the site. The client keeps the session's cookies for every later request.
 */
public class Login {

	private static final String LOGIN_URL = "http://www.geocaching.com/login/default.aspx";
	private String name;
	private String password;
	/**
	 * Each Login owns its own client, so two logins keep separate cookie stores and sessions.
	 */
	private WebClient client = new WebClient();

	public Login(String name, String password) {
		this.name = name;
		this.password = password;
	}

	/**
	 * Posts the login form's view state with the name and password. True when the answer shows
	 * the user logged in, false when it shows the form again.
	 */
	public boolean login() throws IOException {
		// The GET has to come first, because the post needs the view-state fields of the page just
		// fetched.
		client.setRequestMethod("GET");
		client.goTo(LOGIN_URL);
		HashMap<String, String> inputs = HtmlParser.getViewState(client.getContentsAsString());
		inputs.put("username", name);
		inputs.put("password", password);
		// The method stays POST on the shared client, so later users of the client set their own
		// method first, as populate does.
		client.setRequestMethod("POST");
		client.submitForm(LOGIN_URL, inputs);
		// A 4xx or 5xx answer throws IOException instead of returning false.
		return client.getContentsAsString().contains("You are logged in as");
	}

	public WebClient getClient() {
		return client;
	}

}
