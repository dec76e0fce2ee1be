package com.melnetix.nakedking_orcVer;

public final class BuildConfig {

   /**
    * A compile-time constant, so branches guarded by it can be dropped by javac.
    */
   public static final boolean DEBUG = false;
}
