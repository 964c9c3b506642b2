package org.ralsalor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {
	
	/**
	 * Returns the text between the first start and the next stop, or null when either is absent.
	 */
	public static String getContent(String start, String stop, String content) {
		return getContent(start, stop, content, 0);
	}

	public static String getContent(String start, String stop, String content,
			int skip) {
		int beginIndex = content.indexOf(start, skip);
		if (beginIndex < 0) {
			return null;
		}
		beginIndex += start.length();
		int endIndex = content.indexOf(stop, beginIndex);
		if (beginIndex < 0 || endIndex < beginIndex) {
			System.out.println("Incorrect index!");
			return null;
		}
		return content.substring(beginIndex, endIndex);
	}
	
	/**
	 * __VIEWSTATE is always put, even as null. The field count then counts the keys present,
	 * giving "1", or "2" when __VIEWSTATE1 exists.
	 */
	public static HashMap<String, String> getViewState(String content) {
		HashMap<String, String> res = new HashMap<String, String>();
		
		res.put("__VIEWSTATE", getContent("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"","\" />",content));
		String viewState1 = getContent("<input type=\"hidden\" name=\"__VIEWSTATE1\" id=\"__VIEWSTATE1\" value=\"","\" />",content);
		if (viewState1 != null) {
			res.put("__VIEWSTATE1", viewState1);
		}
		res.put("__VIEWSTATEFIELDCOUNT",Integer.toString(res.keySet().size()));
		
		return res;
	}
	
	/**
	 * Collects non-overlapping matches in order. A trailing start with no stop after it is
	 * dropped.
	 */
	public static List<String> getAllInstances(String start, String stop, String content) {
		List<String> res = new ArrayList<String>();
		
		int startIndex = content.indexOf(start);
		while (startIndex >= 0) {
			int endIndex = content.indexOf(stop, startIndex);
			if (endIndex < 0) {
				break;
			}
			res.add(content.substring(startIndex + start.length(), endIndex));
			startIndex = content.indexOf(start, endIndex + stop.length());
		}
		
		return res;
	}
	
	public static String convertHtmlChar(String input) {
		// In insertion order, with "&amp;" last, so that "&amp;quot;" gives "&quot;" and not a quote.
		HashMap<String, String> replace = new LinkedHashMap<String, String>();
		replace.put("&quot;", "\"");
		
		// The dot takes the character after "&#", either an x or the first digit. For example,
		// "&#x41;" is parsed as hex 41 and "&#65;" as decimal 65, and both give "A".
		Pattern p = Pattern.compile("&#.[a-fA-F0-9]+;");
		Matcher m = p.matcher(input);
		while (m.find()) {
			String match = input.substring(m.start(),m.end());
			if (replace.get(match) == null) {
				int number = 0;
				if (match.toLowerCase().startsWith("&#x")) {
					number = Integer.parseInt(match.substring(3, match.length() -1), 16);
				} else {
					number = Integer.parseInt(match.substring(2, match.length() -1));
				}
				replace.put(match, String.valueOf((char) number));
			}
		}
		replace.put("&amp;", "&");
		for (String key : replace.keySet()) {
			String replacement = replace.get(key);
			input = input.replace(key, replacement);
		}
		return input;
	}
}
