/*
 * Holds 39 int identifier constants that other code refers to by name. Unlike the alphabetically
 * scattered tables, these values rise by exactly one in declaration order, from 2130837504 to
 * 2130837542. A constant's value is therefore 2130837504 plus its position in the list, e.g. icon
 * is 35 places down, so 2130837504 + 35 = 2130837539, and picon, one place later, is 2130837540.
 * As static final ints set from literals, the values are copied into calling classes at compile
 * time, so callers must be rebuilt after any value changes.
 */
package com.melnetix.nakedking_orcVer;

public final class DrawableResIds {
   /**
    * cast_ic_notification_0 to cast_ic_notification_2 take three consecutive values, so the entry
    * with suffix n is 2130837504 + n for n from 0 to 2; n = 3 lands on
    * cast_ic_notification_connecting instead.
    */
   public static final int cast_ic_notification_0 = 2130837504;
   public static final int cast_ic_notification_1 = 2130837505;
   public static final int cast_ic_notification_2 = 2130837506;
   public static final int cast_ic_notification_connecting = 2130837507;
   public static final int cast_ic_notification_on = 2130837508;
   public static final int common_full_open_on_phone = 2130837509;
   public static final int common_ic_googleplayservices = 2130837510;
   public static final int common_signin_btn_icon_dark = 2130837511;
   public static final int common_signin_btn_icon_disabled_dark = 2130837512;
   public static final int common_signin_btn_icon_disabled_focus_dark = 2130837513;
   public static final int common_signin_btn_icon_disabled_focus_light = 2130837514;
   public static final int common_signin_btn_icon_disabled_light = 2130837515;
   public static final int common_signin_btn_icon_focus_dark = 2130837516;
   public static final int common_signin_btn_icon_focus_light = 2130837517;
   public static final int common_signin_btn_icon_light = 2130837518;
   public static final int common_signin_btn_icon_normal_dark = 2130837519;
   public static final int common_signin_btn_icon_normal_light = 2130837520;
   public static final int common_signin_btn_icon_pressed_dark = 2130837521;
   public static final int common_signin_btn_icon_pressed_light = 2130837522;
   public static final int common_signin_btn_text_dark = 2130837523;
   public static final int common_signin_btn_text_disabled_dark = 2130837524;
   public static final int common_signin_btn_text_disabled_focus_dark = 2130837525;
   public static final int common_signin_btn_text_disabled_focus_light = 2130837526;
   public static final int common_signin_btn_text_disabled_light = 2130837527;
   public static final int common_signin_btn_text_focus_dark = 2130837528;
   public static final int common_signin_btn_text_focus_light = 2130837529;
   public static final int common_signin_btn_text_light = 2130837530;
   public static final int common_signin_btn_text_normal_dark = 2130837531;
   public static final int common_signin_btn_text_normal_light = 2130837532;
   public static final int common_signin_btn_text_pressed_dark = 2130837533;
   public static final int common_signin_btn_text_pressed_light = 2130837534;
   public static final int ic_plusone_medium_off_client = 2130837535;
   public static final int ic_plusone_small_off_client = 2130837536;
   public static final int ic_plusone_standard_off_client = 2130837537;
   public static final int ic_plusone_tall_off_client = 2130837538;
   public static final int icon = 2130837539;
   public static final int picon = 2130837540;
   public static final int powered_by_google_dark = 2130837541;
   public static final int powered_by_google_light = 2130837542;

   public DrawableResIds() {
   }
}
