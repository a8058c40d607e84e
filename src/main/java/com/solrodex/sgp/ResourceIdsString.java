/*
 * Exposes generated string resource ids as static int fields: lettered fields, then descriptive
 * fields that mostly read the same R.string entries. For example deviceUserErrorMessage and
 * stringIdLowerA both read R.string.a, and reloadRetry and stringIdUpperA both read R.string.A.
 * The last four descriptive fields read descriptively named entries that have no lettered
 * counterpart.
 */
package com.solrodex.sgp;

public abstract  class ResourceIdsString {

	//upperCase
	public static int stringIdUpperA = com.solrodex.idapt.sgpapp.R.string.A;
	/**
	 * Unlike ResourceIdsMain, the Upper fields here read upper-case R.string names.
	 */
	public static int stringIdUpperB = com.solrodex.idapt.sgpapp.R.string.B;
	/**
	 * Only stringIdUpperC in this group has no descriptive twin.
	 */
	public static int stringIdUpperC = com.solrodex.idapt.sgpapp.R.string.C;

	//lowerCase
	public static int stringIdLowerA = com.solrodex.idapt.sgpapp.R.string.a;
	/**
	 * This group reads lower-case names, with g_ prefixes for E, I, K, L and O as in the other
	 * resource classes.
	 */
	public static int stringIdLowerB = com.solrodex.idapt.sgpapp.R.string.b;
	public static int stringIdLowerC = com.solrodex.idapt.sgpapp.R.string.c;
	public static int stringIdLowerD = com.solrodex.idapt.sgpapp.R.string.d;
	public static int stringIdLowerE = com.solrodex.idapt.sgpapp.R.string.g_e;
	public static int stringIdLowerF = com.solrodex.idapt.sgpapp.R.string.f;
	public static int stringIdLowerG = com.solrodex.idapt.sgpapp.R.string.g;
	public static int stringIdLowerH = com.solrodex.idapt.sgpapp.R.string.h;
	public static int stringIdLowerI = com.solrodex.idapt.sgpapp.R.string.g_i;
	public static int stringIdLowerJ = com.solrodex.idapt.sgpapp.R.string.j;
	public static int stringIdLowerK = com.solrodex.idapt.sgpapp.R.string.g_k;
	public static int stringIdLowerL = com.solrodex.idapt.sgpapp.R.string.g_l;
	public static int stringIdLowerM = com.solrodex.idapt.sgpapp.R.string.m;
	public static int stringIdLowerN = com.solrodex.idapt.sgpapp.R.string.n;
	public static int stringIdLowerO = com.solrodex.idapt.sgpapp.R.string.g_o;
	public static int stringIdLowerP = com.solrodex.idapt.sgpapp.R.string.p;
	public static int stringIdLowerQ = com.solrodex.idapt.sgpapp.R.string.q;
	public static int stringIdLowerR = com.solrodex.idapt.sgpapp.R.string.r;
	public static int stringIdLowerS = com.solrodex.idapt.sgpapp.R.string.s;
	public static int stringIdLowerT = com.solrodex.idapt.sgpapp.R.string.t;
	public static int stringIdLowerU = com.solrodex.idapt.sgpapp.R.string.u;
	public static int stringIdLowerV = com.solrodex.idapt.sgpapp.R.string.v;
	public static int stringIdLowerW = com.solrodex.idapt.sgpapp.R.string.w;
	public static int stringIdLowerX = com.solrodex.idapt.sgpapp.R.string.x;
	public static int stringIdLowerY = com.solrodex.idapt.sgpapp.R.string.y;
	/**
	 * Only a, b, c, d, f, h, j, m, q, r, g_e, g_i and g_l in this group are also read by a
	 * descriptive field.
	 */
	public static int stringIdLowerZ = com.solrodex.idapt.sgpapp.R.string.z;

	//named
	public static int deviceUserErrorMessage = com.solrodex.idapt.sgpapp.R.string.a;
	public static int startupErrorMessage = com.solrodex.idapt.sgpapp.R.string.b;
	/**
	 * The field holds the id of a string resource, not the text itself.
	 */
	public static int notificationChannelId = com.solrodex.idapt.sgpapp.R.string.c;
	public static int notificationChannelName = com.solrodex.idapt.sgpapp.R.string.d;
	public static int deleteErrorMessage = com.solrodex.idapt.sgpapp.R.string.f;
	public static int confirmDeleteMessage = com.solrodex.idapt.sgpapp.R.string.h;
	public static int confirmExitMessage = com.solrodex.idapt.sgpapp.R.string.j;
	public static int invitationCodeCopied = com.solrodex.idapt.sgpapp.R.string.m;
	public static int newVersionMessage = com.solrodex.idapt.sgpapp.R.string.q;
	public static int menuDeleteUser = com.solrodex.idapt.sgpapp.R.string.r;
	/**
	 * reloadRetry and reloadErrorMessage switch to the upper-case entries A and B.
	 */
	public static int reloadRetry = com.solrodex.idapt.sgpapp.R.string.A;
	public static int reloadErrorMessage = com.solrodex.idapt.sgpapp.R.string.B;
	public static int reloadSelectReload = com.solrodex.idapt.sgpapp.R.string.g_e;
	public static int reloadSelectContinue = com.solrodex.idapt.sgpapp.R.string.g_i;
	public static int reloadSelectMessage = com.solrodex.idapt.sgpapp.R.string.g_l;
	/**
	 * reload_button and reload_message keep underscore names and read entries named the same way,
	 * unlike the lettered entries above.
	 */
	public static int reload_button = com.solrodex.idapt.sgpapp.R.string.reload_button;
	public static int reload_message = com.solrodex.idapt.sgpapp.R.string.reload_message;
	public static int consentDialogTitle = com.solrodex.idapt.sgpapp.R.string.consent_dialog_title;
	public static int consentDialogMessage = com.solrodex.idapt.sgpapp.R.string.consent_dialog_message;
}
