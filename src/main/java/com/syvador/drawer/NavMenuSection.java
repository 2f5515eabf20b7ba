package com.syvador.drawer;

/**
 * A section header of the navigation drawer. It cannot be tapped.
 */
public class NavMenuSection implements NavDrawerItem {

	public static final int SECTION_TYPE = 0;

	/** Matches no menu item (their ids run from 1 to 9). */
	private static final int ID = 0;

	private String label;

	private NavMenuSection() {
	}

	public static NavMenuSection create(String label) {
		NavMenuSection section = new NavMenuSection();
		section.label = label;
		return section;
	}

	@Override
	public int getType() {
		return SECTION_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
