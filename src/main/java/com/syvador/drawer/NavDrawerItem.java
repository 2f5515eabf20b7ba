/*
 * Read-only contract exposing an item's type, enabled flag, numeric id and label.
 */
package com.syvador.drawer;

public interface NavDrawerItem {

	int getType();
	
	boolean isEnabled();
	
	int getId();
	
	String getLabel();
	
}
