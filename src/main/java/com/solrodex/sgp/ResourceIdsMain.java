/*
 * Exposes generated view ids as static int fields in three groups: two lettered groups and one
 * group of descriptive names. Every descriptive field reads the same R.id field as one lettered
 * field, so either name yields the same id; for example contentView and mainIdUpperA both read
 * R.id.a. Changing an R.id reference in one group leaves its twin in the other group on the old
 * id.
 */
package com.solrodex.sgp;

public abstract  class ResourceIdsMain {

	//upperCase
	public static int mainIdUpperA = com.solrodex.idapt.sgpapp.R.id.a;
	/**
	 * Fields in this group read lower-case R.id names, such as R.id.b here.
	 */
	public static int mainIdUpperB = com.solrodex.idapt.sgpapp.R.id.b;
	public static int mainIdUpperC = com.solrodex.idapt.sgpapp.R.id.c;
	public static int mainIdUpperD = com.solrodex.idapt.sgpapp.R.id.d;
	/**
	 * Letters E, I, K, L and O read g_-prefixed names in this group, e.g. R.id.g_e here.
	 */
	public static int mainIdUpperE = com.solrodex.idapt.sgpapp.R.id.g_e;
	public static int mainIdUpperF = com.solrodex.idapt.sgpapp.R.id.f;
	public static int mainIdUpperG = com.solrodex.idapt.sgpapp.R.id.g;
	public static int mainIdUpperH = com.solrodex.idapt.sgpapp.R.id.h;
	public static int mainIdUpperI = com.solrodex.idapt.sgpapp.R.id.g_i;
	public static int mainIdUpperJ = com.solrodex.idapt.sgpapp.R.id.j;
	public static int mainIdUpperK = com.solrodex.idapt.sgpapp.R.id.g_k;
	public static int mainIdUpperL = com.solrodex.idapt.sgpapp.R.id.g_l;
	public static int mainIdUpperM = com.solrodex.idapt.sgpapp.R.id.m;
	public static int mainIdUpperN = com.solrodex.idapt.sgpapp.R.id.n;
	public static int mainIdUpperO = com.solrodex.idapt.sgpapp.R.id.g_o;
	public static int mainIdUpperP = com.solrodex.idapt.sgpapp.R.id.p;
	public static int mainIdUpperQ = com.solrodex.idapt.sgpapp.R.id.q;
	public static int mainIdUpperR = com.solrodex.idapt.sgpapp.R.id.r;
	public static int mainIdUpperS = com.solrodex.idapt.sgpapp.R.id.s;
	public static int mainIdUpperT = com.solrodex.idapt.sgpapp.R.id.t;
	/**
	 * mainIdUpperU, like C, D, E, H, I, K, L and O in this group, has no descriptive twin below.
	 */
	public static int mainIdUpperU = com.solrodex.idapt.sgpapp.R.id.u;

	//lowerCase
	public static int mainIdLowerA = com.solrodex.idapt.sgpapp.R.id.A;
	/**
	 * Fields in this group read upper-case R.id names, such as R.id.B here.
	 */
	public static int mainIdLowerB = com.solrodex.idapt.sgpapp.R.id.B;
	public static int mainIdLowerC = com.solrodex.idapt.sgpapp.R.id.C;
	public static int mainIdLowerD = com.solrodex.idapt.sgpapp.R.id.D;
	/**
	 * Here the g_ names carry a _1 suffix, so mainIdLowerE reads R.id.g_e_1, a different field
	 * from the R.id.g_e read by mainIdUpperE.
	 */
	public static int mainIdLowerE = com.solrodex.idapt.sgpapp.R.id.g_e_1;
	public static int mainIdLowerF = com.solrodex.idapt.sgpapp.R.id.F;
	public static int mainIdLowerG = com.solrodex.idapt.sgpapp.R.id.G;
	public static int mainIdLowerH = com.solrodex.idapt.sgpapp.R.id.H;
	public static int mainIdLowerI = com.solrodex.idapt.sgpapp.R.id.g_i_1;
	public static int mainIdLowerJ = com.solrodex.idapt.sgpapp.R.id.J;
	public static int mainIdLowerK = com.solrodex.idapt.sgpapp.R.id.g_k_1;
	public static int mainIdLowerL = com.solrodex.idapt.sgpapp.R.id.g_l_1;
	public static int mainIdLowerM = com.solrodex.idapt.sgpapp.R.id.M;
	public static int mainIdLowerN = com.solrodex.idapt.sgpapp.R.id.N;
	public static int mainIdLowerO = com.solrodex.idapt.sgpapp.R.id.g_o_1;
	public static int mainIdLowerP = com.solrodex.idapt.sgpapp.R.id.P;
	public static int mainIdLowerQ = com.solrodex.idapt.sgpapp.R.id.Q;
	public static int mainIdLowerR = com.solrodex.idapt.sgpapp.R.id.R;
	public static int mainIdLowerS = com.solrodex.idapt.sgpapp.R.id.S;
	public static int mainIdLowerT = com.solrodex.idapt.sgpapp.R.id.T;
	public static int mainIdLowerU = com.solrodex.idapt.sgpapp.R.id.U;
	public static int mainIdLowerV = com.solrodex.idapt.sgpapp.R.id.V;
	public static int mainIdLowerW = com.solrodex.idapt.sgpapp.R.id.W;
	public static int mainIdLowerX = com.solrodex.idapt.sgpapp.R.id.X;
	public static int mainIdLowerY = com.solrodex.idapt.sgpapp.R.id.Y;
	/**
	 * mainIdLowerZ, like C, E, I, K, L, O and Q in this group, has no descriptive twin.
	 */
	public static int mainIdLowerZ = com.solrodex.idapt.sgpapp.R.id.Z;

	//named
	public static int contentView = com.solrodex.idapt.sgpapp.R.id.a;
	/**
	 * baseLayout reads R.id.b, the same id as mainIdUpperB.
	 */
	public static int baseLayout = com.solrodex.idapt.sgpapp.R.id.b;
	public static int webView = com.solrodex.idapt.sgpapp.R.id.f;
	public static int rootLayout = com.solrodex.idapt.sgpapp.R.id.g;
	/**
	 * overlay_layout keeps an underscore name; it reads R.id.j like mainIdUpperJ.
	 */
	public static int overlay_layout = com.solrodex.idapt.sgpapp.R.id.j;
	public static int splashRootView = com.solrodex.idapt.sgpapp.R.id.m;
	public static int movieRootLayout = com.solrodex.idapt.sgpapp.R.id.n;
	public static int movieVideoView = com.solrodex.idapt.sgpapp.R.id.p;
	public static int mypageRootView = com.solrodex.idapt.sgpapp.R.id.q;
	public static int versionText = com.solrodex.idapt.sgpapp.R.id.r;
	public static int invitationCodeText = com.solrodex.idapt.sgpapp.R.id.s;
	public static int invitationCodeLabel = com.solrodex.idapt.sgpapp.R.id.t;
	/**
	 * From here the descriptive fields use the upper-case R.id names of the second group, e.g.
	 * invitationDivider shares R.id.A with mainIdLowerA.
	 */
	public static int invitationDivider = com.solrodex.idapt.sgpapp.R.id.A;
	public static int paymentNoText = com.solrodex.idapt.sgpapp.R.id.B;
	public static int paymentNoLabel = com.solrodex.idapt.sgpapp.R.id.D;
	public static int copyButton = com.solrodex.idapt.sgpapp.R.id.F;
	/**
	 * debugText shares R.id.Y with mainIdLowerY and sits outside the letter order the menu fields
	 * below follow.
	 */
	public static int debugText = com.solrodex.idapt.sgpapp.R.id.Y;
	public static int menuVersion = com.solrodex.idapt.sgpapp.R.id.G;
	public static int menuExit = com.solrodex.idapt.sgpapp.R.id.H;
	public static int menuToTop = com.solrodex.idapt.sgpapp.R.id.J;
	public static int menuWebDebug = com.solrodex.idapt.sgpapp.R.id.M;
	public static int menuPush = com.solrodex.idapt.sgpapp.R.id.N;
	public static int menuWebHost = com.solrodex.idapt.sgpapp.R.id.P;
	public static int menuCounter = com.solrodex.idapt.sgpapp.R.id.R;
	public static int menuAnalyze = com.solrodex.idapt.sgpapp.R.id.S;
	public static int menuOfferwall = com.solrodex.idapt.sgpapp.R.id.T;
	public static int menuNoCoins = com.solrodex.idapt.sgpapp.R.id.U;
	public static int menuReload = com.solrodex.idapt.sgpapp.R.id.V;
	public static int menuVoice = com.solrodex.idapt.sgpapp.R.id.W;
	/**
	 * menuProgress reads R.id.X, so it and mainIdLowerX resolve to one id.
	 */
	public static int menuProgress = com.solrodex.idapt.sgpapp.R.id.X;
}
