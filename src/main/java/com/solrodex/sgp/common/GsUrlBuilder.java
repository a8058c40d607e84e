package com.solrodex.sgp.common;

/**
 * Builds the game server's URLs from the settings GS_URL and PAYMENT_URL. Once a VM host is
 * chosen, the game server's URLs use that host instead of GS_URL.
 */
public class GsUrlBuilder {

	private final SgpResource mRes;
	private final VmManager mVm;

	/**
	 * With no VmManager every URL is built on GS_URL.
	 */
	public GsUrlBuilder(SgpResource res) {
		this(res, null);
	}

	public GsUrlBuilder(SgpResource res, VmManager vm) {
		mRes = res;
		mVm = vm;
	}

	public String getGsUrl() {
		if (mVm != null && mVm.isVm()) {
			return mVm.getServerUrl();
		}
		return mRes.getResourceString("GS_URL");
	}

	public String getTopUrl() {
		return getGsUrl() + "top";
	}

	public String getCreateApiUrl() {
		return getGsUrl() + "api/user/create";
	}

	public String getGetApiUrl() {
		return getGsUrl() + "api/user/get";
	}

	public String getLinkApiUrl() {
		return getGsUrl() + "api/user/link";
	}

	/** Callers add "set", "get" or "delete". */
	public String getDeviceUserUrl() {
		return getGsUrl() + "api/deviceuser/";
	}

	public String getTapjoyApiUrl() {
		return getGsUrl() + "api/tapjoy/placement";
	}

	public String getDeviceTokenRegistUrl() {
		return getGsUrl() + "api/push/regist";
	}

	/** The VM host list always comes from the configured server. */
	public String getVmUrl() {
		return mRes.getResourceString("GS_URL") + "api/vm/list";
	}

	/**
	 * Payments always go to PAYMENT_URL, even in VM mode.
	 */
	public String getPurchaseUrl() {
		return mRes.getResourceString("PAYMENT_URL") + "receipt";
	}
}
