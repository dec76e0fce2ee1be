/*
 * Holds int constants, one per named text group such as help, dialogs, unit, monster and hero
 * names, stage names, prices, rewards and packages. All of them are static final compile-time
 * constants, so Java copies their values into every class that reads them, and a changed value
 * takes effect there only after those classes are recompiled. The class declares no constructor,
 * so Java adds a public default one, even though it has no instance members.
 */
package com.melnetix.nakedking_orcVer;

/**
 * Resource ids used by the game.
 */
public final class ResourceIds {

    /**
     * The values are not in declaration order: strLoadHelp is the lowest, and strTutorial lies
     * between it and strInfo. Code must not assume that the order of fields matches the order of
     * values.
     */
    public static final int strInfo = 2131427330;

    public static final int strLoadHelp = 2131427328;

    public static final int strMenu = 2131427331;

    public static final int strTutorial = 2131427329;

    public static final int str_gameHelp = 2131427332;

    public static final int king_help = 2131427333;

    public static final int popup_messages = 2131427334;

    public static final int str_thanks = 2131427335;

    public static final int strUnitName = 2131427336;

    public static final int str_unitDlg = 2131427337;

    public static final int str_UnitTip = 2131427338;

    public static final int strMonName = 2131427339;

    public static final int strMonHelp = 2131427340;

    public static final int strHeroName = 2131427341;

    public static final int strHeroHelp = 2131427342;

    public static final int strUnitStat = 2131427343;

    public static final int str_mission = 2131427344;

    public static final int str_itemHelp = 2131427345;

    public static final int strBossDlg = 2131427346;

    public static final int strBossName = 2131427347;

    public static final int str_dungeonHelp = 2131427348;

    public static final int strKingsItem = 2131427349;

    public static final int strDungeonItem = 2131427350;

    public static final int strStageName = 2131427351;

    public static final int strReview = 2131427352;

    public static final int strDialog_0 = 2131427353;

    public static final int strDialog_1 = 2131427354;

    public static final int strDialog_2 = 2131427355;

    public static final int strHelp = 2131427356;

    public static final int strTip = 2131427357;

    public static final int strGlobal = 2131427358;

    public static final int strOption = 2131427359;

    public static final int strEvent = 2131427360;

    public static final int shot_messages = 2131427361;

    public static final int strPost = 2131427362;

    public static final int strInappPrice = 2131427363;

    public static final int strReward = 2131427364;

    public static final int strPackage = 2131427365;
}
