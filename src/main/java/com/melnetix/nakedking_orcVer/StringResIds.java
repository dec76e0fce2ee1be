/*
 * Holds 63 int identifier constants referred to by name. The values cover 2131165184 to 2131165246
 * with each used exactly once, though the declarations run alphabetically rather than by value.
 * Values up to 2131165235 belong to generic entries such as accept and decline and to those
 * prefixed auth_, cast_ and common_. The top eleven, 2131165236 to 2131165246, go to hello,
 * app_name, get_item, found_item, new_unit, prologue_dlg1, prologue_dlg2, ending_dlg, next_str,
 * admob_id and app_id. As static final ints set from literals, they are compiled into every
 * reader.
 */
package com.melnetix.nakedking_orcVer;

public final class StringResIds {
   /**
    * accept and decline hold adjacent values, 2131165186 and 2131165187, just above
    * store_picture_title and store_picture_message at 2131165184 and 2131165185.
    */
   public static final int accept = 2131165186;
   /**
    * admob_id and app_id hold the two highest values, 2131165245 and 2131165246. Like every entry
    * here, each int is only a key and not the text it names.
    */
   public static final int admob_id = 2131165245;
   public static final int app_id = 2131165246;
   public static final int app_name = 2131165237;
   public static final int auth_client_needs_enabling_title = 2131165193;
   public static final int auth_client_needs_installation_title = 2131165194;
   public static final int auth_client_needs_update_title = 2131165195;
   public static final int auth_client_play_services_err_notification_msg = 2131165196;
   public static final int auth_client_requested_by_msg = 2131165197;
   public static final int auth_client_using_bad_version_title = 2131165192;
   public static final int auth_google_play_services_client_facebook_display_name = 2131165191;
   public static final int auth_google_play_services_client_google_display_name = 2131165190;
   public static final int cast_notification_connected_message = 2131165199;
   public static final int cast_notification_connecting_message = 2131165198;
   public static final int cast_notification_disconnect = 2131165200;
   public static final int common_android_wear_notification_needs_update_text = 2131165226;
   public static final int common_android_wear_update_text = 2131165228;
   public static final int common_android_wear_update_title = 2131165227;
   public static final int common_google_play_services_api_unavailable_text = 2131165232;
   public static final int common_google_play_services_enable_button = 2131165212;
   public static final int common_google_play_services_enable_text = 2131165211;
   public static final int common_google_play_services_enable_title = 2131165210;
   public static final int common_google_play_services_error_notification_requested_by_msg = 2131165205;
   public static final int common_google_play_services_install_button = 2131165209;
   public static final int common_google_play_services_install_text_phone = 2131165207;
   public static final int common_google_play_services_install_text_tablet = 2131165208;
   public static final int common_google_play_services_install_title = 2131165206;
   public static final int common_google_play_services_invalid_account_text = 2131165218;
   public static final int common_google_play_services_invalid_account_title = 2131165217;
   public static final int common_google_play_services_needs_enabling_title = 2131165204;
   public static final int common_google_play_services_network_error_text = 2131165216;
   public static final int common_google_play_services_network_error_title = 2131165215;
   public static final int common_google_play_services_notification_needs_installation_title = 2131165202;
   public static final int common_google_play_services_notification_needs_update_title = 2131165203;
   public static final int common_google_play_services_notification_ticker = 2131165201;
   public static final int common_google_play_services_sign_in_failed_text = 2131165234;
   public static final int common_google_play_services_sign_in_failed_title = 2131165233;
   public static final int common_google_play_services_unknown_issue = 2131165219;
   public static final int common_google_play_services_unsupported_date_text = 2131165222;
   public static final int common_google_play_services_unsupported_text = 2131165221;
   public static final int common_google_play_services_unsupported_title = 2131165220;
   public static final int common_google_play_services_update_button = 2131165223;
   public static final int common_google_play_services_update_text = 2131165214;
   public static final int common_google_play_services_update_title = 2131165213;
   public static final int common_google_play_services_updating_text = 2131165230;
   public static final int common_google_play_services_updating_title = 2131165229;
   public static final int common_open_on_phone = 2131165231;
   public static final int common_signin_button_text = 2131165224;
   public static final int common_signin_button_text_long = 2131165225;
   public static final int create_calendar_message = 2131165189;
   public static final int create_calendar_title = 2131165188;
   public static final int decline = 2131165187;
   public static final int ending_dlg = 2131165243;
   public static final int found_item = 2131165239;
   public static final int get_item = 2131165238;
   /**
    * hello, at 2131165236, opens the top run of values. app_name (2131165237), get_item
    * (2131165238) and found_item (2131165239) follow it in value order, even though the
    * declarations are sorted by name.
    */
   public static final int hello = 2131165236;
   public static final int new_unit = 2131165240;
   public static final int next_str = 2131165244;
   /**
    * prologue_dlg1 and prologue_dlg2 take consecutive values, 2131165241 and 2131165242, so the
    * second is the first plus one, and ending_dlg follows at 2131165243.
    */
   public static final int prologue_dlg1 = 2131165241;
   public static final int prologue_dlg2 = 2131165242;
   public static final int store_picture_message = 2131165185;
   public static final int store_picture_title = 2131165184;
   public static final int wallet_buy_button_place_holder = 2131165235;

   public StringResIds() {
   }
}
