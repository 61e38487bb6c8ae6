package com.rallalia.mobappcreator;

import java.util.ArrayList;

/**
 * Web service reply to getConfig (Gson): the app config and its sections. Menu sections come
 * first, then the startup sections, then the sections reached only by links (off).
 */
public class WSResponse {

	private JSONConfig config;
	private ArrayList<JSONSections> sections;
	private ArrayList<JSONSections> sections_startup;
	private ArrayList<JSONSections> sections_off;

	// The three lists in one, menu then startup then off (not part of the JSON).
	private transient ArrayList<JSONSections> allSections;

	public JSONConfig getConfig() {
		return config;
	}

	public ArrayList<JSONSections> getSections() {
		if (allSections == null) {
			ArrayList<JSONSections> all = new ArrayList<JSONSections>();
			if (sections != null)
				all.addAll(sections);
			if (sections_startup != null)
				all.addAll(sections_startup);
			if (sections_off != null)
				all.addAll(sections_off);
			return all;
		}
		return allSections;
	}

	public void setSections(ArrayList<JSONSections> allSections) {
		this.allSections = allSections;
	}

	// Index of the first startup section in getSections().
	public int getMenuSectionsSize() {
		return sections == null ? 0 : sections.size();
	}

	// Index of the first off section in getSections().
	public int getStartupSectionsSize() {
		return getMenuSectionsSize() + (sections_startup == null ? 0 : sections_startup.size());
	}

	public boolean hasLoginModule() {
		for (JSONSections section : getSections()) {
			if ("LoginVC".equals(section.getType()))
				return true;
		}
		return false;
	}
}
