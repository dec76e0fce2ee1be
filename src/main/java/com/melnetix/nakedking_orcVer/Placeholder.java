/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.melnetix.nakedking_orcVer;

public final class Placeholder {
}
