/*
 * Holds the single compile-time int identifier main.
 */
package com.melnetix.nakedking_orcVer;

public final class LayoutResIds {
   public static final int main = 2130903040;

   public LayoutResIds() {
   }
}
