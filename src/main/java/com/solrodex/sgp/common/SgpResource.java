package com.solrodex.sgp.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Reads the app's settings and resources by name. Settings are string, bool and integer
 * resources (res/values/settings.xml); a name that is not there gives null, false or 0.
 */
public class SgpResource {

	/** Whether the debug load and script texts are shown; flipped by the progress menu item. */
	public static boolean isProgressShow = false;

	// Server numbers of SVNO: 0 is the release server; every other one is a staging server.
	private static final int SVNO_RELEASE = 0;
	private static final int SVNO_DEVELOPER = 2;

	private final Context mContext;
	private final Resources mResources;

	public SgpResource(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	/**
	 * getIdentifier gives 0 for a name the package does not have; the getters below turn 0 into
	 * null, false or the release server.
	 */
	public int getResourceId(String name, String type) {
		return mResources.getIdentifier(name, type, mContext.getPackageName());
	}

	public String getResourceString(String name) {
		int id = getResourceId(name, "string");
		return id == 0 ? null : mResources.getString(id);
	}

	public boolean getBooleanValue(String name) {
		int id = getResourceId(name, "bool");
		return id != 0 && mResources.getBoolean(id);
	}

	public Drawable getResourceDrawable(String name) {
		int id = getResourceId(name, "drawable");
		return id == 0 ? null : mContext.getDrawable(id);
	}

	/**
	 * Reads the icon of the given context's application, not of mContext.
	 */
	public int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * No SVNO integer means the release server.
	 */
	public int getSvno() {
		int id = getResourceId("SVNO", "integer");
		return id == 0 ? SVNO_RELEASE : mResources.getInteger(id);
	}

	public boolean isRelease() {
		return getSvno() == SVNO_RELEASE;
	}

	/**
	 * True for every nonzero SVNO, the developer server 2 included.
	 */
	public boolean isStaging() {
		return !isRelease();
	}

	public boolean isDeveloper() {
		return getSvno() == SVNO_DEVELOPER;
	}

	public boolean getDebugMode() {
		return getBooleanValue("DEBUG_MODE");
	}

	public boolean getFabricMode() {
		return getBooleanValue("FABRIC_MODE");
	}
}
