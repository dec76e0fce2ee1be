/*
 * Holds one layout constant shared by battle code.
 */
package com.melnetix.nakedking_orcVer;

/** The battle ground line (y in the 720-high base frame): units stand, land and spawn on it. */
public class GameConstants {
	static final int GROUND_Y = 560;
}
