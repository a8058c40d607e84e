package com.solrodex.sgp;

/**
 * Holds the options menu id read from the generated R class.
 */
public abstract  class ResourceIdsMenu {
	/**
	 * Read once, when this class is first loaded.
	 */
	public static int optionsMenu = com.solrodex.idapt.sgpapp.R.menu.a;
}
