/*
 * Exposes a single generated animation resource id as a static field.
 */
package com.solrodex.sgp;

public abstract  class ResourceIdsAnim {
	public static int animIdA = com.solrodex.idapt.sgpapp.R.anim.a;
}
