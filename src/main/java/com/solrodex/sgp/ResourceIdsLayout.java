/*
 * Exposes generated layout resource ids as static fields, first under letter names and again under
 * screen names. Each named field reads the same R.layout field as one lettered field, e.g.
 * movieLayout and layoutIdB both read R.layout.g_b.
 */
package com.solrodex.sgp;

public abstract  class ResourceIdsLayout {
	public static int layoutIdA = com.solrodex.idapt.sgpapp.R.layout.a;
	public static int layoutIdB = com.solrodex.idapt.sgpapp.R.layout.g_b;
	public static int layoutIdC = com.solrodex.idapt.sgpapp.R.layout.c;
	/**
	 * No named field reads R.layout.d.
	 */
	public static int layoutIdD = com.solrodex.idapt.sgpapp.R.layout.d;
	public static int layoutIdE = com.solrodex.idapt.sgpapp.R.layout.g_e;
	public static int layoutIdF = com.solrodex.idapt.sgpapp.R.layout.g_f;
	public static int layoutIdG = com.solrodex.idapt.sgpapp.R.layout.g_g;

	// named screens and panels
	public static int splashLayout = com.solrodex.idapt.sgpapp.R.layout.a;
	public static int movieLayout = com.solrodex.idapt.sgpapp.R.layout.g_b;
	public static int mypageLayout = com.solrodex.idapt.sgpapp.R.layout.c;
	public static int webviewActivity = com.solrodex.idapt.sgpapp.R.layout.g_e;
	public static int versionDialog = com.solrodex.idapt.sgpapp.R.layout.g_f;
	public static int debugPanel = com.solrodex.idapt.sgpapp.R.layout.g_g;
}
