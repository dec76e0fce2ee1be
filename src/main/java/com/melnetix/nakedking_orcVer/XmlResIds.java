/*
 * Holds one compile-time int identifier, network_security_config, referred to by name.
 */
package com.melnetix.nakedking_orcVer;

public final class XmlResIds {
   public static final int network_security_config = 2130968576;

   public XmlResIds() {
   }
}
