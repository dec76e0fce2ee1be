/*
 * Holds one compile-time int identifier constant, referred to by name.
 */
package com.melnetix.nakedking_orcVer;

public final class PlayServicesResIds {
   public static final int google_play_services_version = 2131361792;

   public PlayServicesResIds() {
   }
}
