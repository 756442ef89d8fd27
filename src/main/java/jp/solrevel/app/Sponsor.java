/*
 * Holds a sponsor title, a marker status and two URL lists that the constructor creates empty.
 */
package jp.solrevel.app;

import java.util.ArrayList;

public class Sponsor {

	String title;
	String markerStatus;

	ArrayList<String> sponsorUrls;
	ArrayList<String> sponsorFocusUrls;

	public Sponsor(String title) {
		this.title = title;
		sponsorUrls = new ArrayList<String>();
		sponsorFocusUrls = new ArrayList<String>();
	}

}
