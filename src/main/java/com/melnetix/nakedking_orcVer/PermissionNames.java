/*
 * Holds the C2D_MESSAGE permission name, built from the package name.
 */
package com.melnetix.nakedking_orcVer;

public final class PermissionNames {
	public static final String C2D_MESSAGE = "com.melnetix.nakedking_orcVer"+".permission.C2D_MESSAGE";
}
