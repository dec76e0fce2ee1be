/*
 * Holds 27 int identifier constants that other code refers to by name; there are no methods. The
 * values fill 2131296256 to 2131296282 with no gaps and no repeats, one value per constant, but
 * they are declared in name order rather than value order. For example, common_action_bar_splitter
 * is listed first yet is 2131296265, while common_signin_btn_dark_text_default is the lowest value
 * at 2131296256. Each field is a static final int set from a literal, so the compiler copies the
 * value into any class that reads it, and every user must be recompiled after a value changes.
 */
package com.melnetix.nakedking_orcVer;

public final class CommonWalletResIds {
   public static final int common_action_bar_splitter = 2131296265;
   public static final int common_signin_btn_dark_text_default = 2131296256;
   public static final int common_signin_btn_dark_text_disabled = 2131296258;
   public static final int common_signin_btn_dark_text_focused = 2131296259;
   public static final int common_signin_btn_dark_text_pressed = 2131296257;
   public static final int common_signin_btn_default_background = 2131296264;
   public static final int common_signin_btn_light_text_default = 2131296260;
   public static final int common_signin_btn_light_text_disabled = 2131296262;
   public static final int common_signin_btn_light_text_focused = 2131296263;
   public static final int common_signin_btn_light_text_pressed = 2131296261;
   public static final int common_signin_btn_text_dark = 2131296279;
   public static final int common_signin_btn_text_light = 2131296280;
   public static final int wallet_bright_foreground_disabled_holo_light = 2131296271;
   public static final int wallet_bright_foreground_holo_dark = 2131296266;
   public static final int wallet_bright_foreground_holo_light = 2131296272;
   public static final int wallet_dim_foreground_disabled_holo_dark = 2131296268;
   public static final int wallet_dim_foreground_holo_dark = 2131296267;
   public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131296270;
   public static final int wallet_dim_foreground_inverse_holo_dark = 2131296269;
   public static final int wallet_highlighted_text_holo_dark = 2131296276;
   public static final int wallet_highlighted_text_holo_light = 2131296275;
   public static final int wallet_hint_foreground_holo_dark = 2131296274;
   public static final int wallet_hint_foreground_holo_light = 2131296273;
   public static final int wallet_holo_blue_light = 2131296277;
   public static final int wallet_link_text_light = 2131296278;
   public static final int wallet_primary_text_holo_light = 2131296281;
   public static final int wallet_secondary_text_holo_dark = 2131296282;

   /**
    * The class keeps no instance state, so an instance offers nothing beyond the static constants.
    */
   public CommonWalletResIds() {
   }
}
