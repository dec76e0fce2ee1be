/*
 * Holds sprite frame names as static arrays, filled by a static initializer the first time the
 * class is used; there are no methods, so readers index the arrays directly. In most flat arrays
 * the number in a name matches its index, but some lists skip or mix names. The two-dimensional
 * tables are ragged, with each row one animation or set and rows free to differ in length.
 * frameRects is the one numeric table, holding rectangles instead of names. The fields are
 * package-visible and not final, so any class in the package may replace an array, and all later
 * readers then see the replacement.
 */
package com.melnetix.nakedking_orcVer;

public class SpriteTables {
    static String[] bufferFrames;
    /**
     * Thirteen rows, one per map number 0 to 12, and each row has exactly two names, ending _0 and
     * _1.
     */
    static String[][] bgMapFrames;
    static String[] buildingFrames;
    static String[] monsterFrames;
    static String[] nameTexts;
    static String[] nameGlowFrames;
    static String[] cursorFrames;   
    static String[] counterFrames;
    static String[] effectFrames;
    /**
     * The sets list frame names directly, not indices into effectFrames, and every name from ef30
     * upward is absent from effectFrames, which stops at ef29. A name may sit in more than one
     * set, e.g. ef6 is in both effectSetA and effectSetD.
     */
    static String[] effectSetA,effectSetB,effectSetC, effectSetD;
    static String[] bonusEffectFrames;
    static String[] missileFrames;

    /**
     * Rows hold 5, 5, 4, 3, 4 and 4 frames, so loops must use each row's own length. Row 3, for
     * instance, is mon_ms8_0 to mon_ms8_2, and reading index 3 there throws
     * ArrayIndexOutOfBoundsException.
     */
    static String[][] monsterMoveFrames;
    
    /**
     * Six rows: rows 0 to 3 each hold a single name, n56 to n59, while rows 4 and 5 hold three
     * frames each. A frame index above 0 therefore exists only in the last two rows.
     */
    static String[][] itemFrames;
    static String[] keyItemFrames;
       
    /**
     * Twelve names with mixed prefixes in a fixed order, so callers must go by position. Indices 1
     * and 2 are ui_bar0 and ui_bar1, and index 5 is ui_rui5.
     */
    static String[] uiRuiFrames;
    /**
     * Eight names with ui_gm3 and ui_gm8 left out, so from index 3 on the position is lower than
     * the number in the name: index 3 is ui_gm4 and index 7 is ui_gm9.
     */
    static String[] uiGmFrames;
    /**
     * 31 entries: ui_mui0 to ui_mui28 sit at matching indices 0 to 28, followed by ui_su21 at 29
     * and ui_su37 at 30.
     */
    static String[] uiMainFrames;
    /**
     * 59 rectangles, whose far edges are x + width and y + height. Entry 0, {-160, -130, 320,
     * 100}, spans x from -160 to 160 and y from -130 to -30, so it is centred on x = 0. Entry 4,
     * {-640, -360, 160, 120}, spans x from -640 to -480. Coordinates may be negative.
     */
    static int[][] frameRects;
    // Six debris sets for the battle units (GameData.sheetIndices picks the row).
    static String[][] monsterSheet;
    static String[] extraIconNames;
    // Prefixes of the monsterMoveFrames rows (frame i is prefix + i).
    static String[] skinNames;

    static {
    	// Runs once, when the class is first used and before any field read returns. Each
    	// assignment builds its own literal array and none reads another field, so the order of
    	// the statements does not matter.
    	bufferFrames = new String[]{"buf0","buf1","buf2","buf3","buf4","buf5","buf6","buf7"};
    	
    	// 21 names, bld_bld0 to bld_bld20, with each name's number equal to its index.
    	buildingFrames = new String[]{"bld_bld0","bld_bld1","bld_bld2","bld_bld3","bld_bld4",
    			"bld_bld5","bld_bld6","bld_bld7","bld_bld8","bld_bld9",
    			"bld_bld10","bld_bld11","bld_bld12","bld_bld13","bld_bld14",
    			"bld_bld15","bld_bld16","bld_bld17","bld_bld18","bld_bld19","bld_bld20"};

    	// mon_m0_0 and mon_m1_0 fill indices 0 and 1, then help2 to help5 fill indices 2 to 5,
    	// their numbers matching their positions.
    	monsterFrames = new String[]{"mon_m0_0","mon_m1_0","help2","help3","help4","help5"};
        nameTexts = new String[]{"nm0","nm1","nm2","nm3","nm4","nm5","nm6","nm7","nm8","nm9","nm10",
        "nm11","nm12","nm13","nm14","nm15","nm16","nm17","nm18","nm19","nm20",
        "nm21","nm22","nm23","nm24","nm25","nm26"};
        // Has the same length as nameTexts, 27 entries, so any index from 0 to 26 that is valid
        // for one array is valid for the other.
        nameGlowFrames = new String[]{"nmg0","nmg1","nmg2","nmg3","nmg4","nmg5","nm6","nmg7","nmg8","nmg9",
        		"nmg10","nmg11","nmg12","nmg13","nmg14","nmg15","nmg16","nmg17","nmg18","nmg19","nm20",
                "nm21","nm22","nm23","nm24","nm25","nm26"};

        // 21 names, cp0 to cp20, with each name's number equal to its index.
        cursorFrames = new String[]{"cp0","cp1","cp2","cp3","cp4","cp5","cp6","cp7","cp8","cp9",
        		"cp10","cp11","cp12","cp13","cp14","cp15","cp16","cp17","cp18","cp19",
        		"cp20"};
        counterFrames = new String[]{"cnt0","cnt1","cnt2","cnt3","cnt4","cnt5"};
        effectFrames = new String[]{"ef0","ef1","ef2","ef3","ef4","ef5","ef6","ef7","ef8","ef9",
        		"ef10","ef11","ef12","ef13","ef14","ef15","ef16","ef17","ef18","ef19",
        		"ef20","ef21","ef22","ef23","ef24","ef25","ef26","ef27","ef28","ef29"};
        effectSetA = new String[]{"ef22","ef23","ef26","ef6","ef34","ef35","ef36","ef37","ef42","ef43","ef45"};
        effectSetB = new String[]{"ef30","ef31","ef32","ef33"};
        effectSetC = new String[]{"ef24","ef25","ef29","ef46"};
        effectSetD = new String[]{"ef0","ef1","ef2","ef3","ef4","ef5","ef6","ef10","ef21","ef28","ef44"};
        bonusEffectFrames = new String[]{"bef0","bef1","bef2","bef3","bef4","bef5"};
        missileFrames = new String[]{"msl0","msl1","msl2","msl3","msl4","msl5","msl6","msl7","msl8","msl9",
        		"msl10","msl11","msl12","msl13","msl14","msl15","msl16","msl17","msl18","msl19",
        		"msl20","msl21","msl22","msl23","msl24","msl25","msl26","msl27","msl28","msl29",
        		"msl30","msl31","msl32","msl33","msl34","msl35","msl36","msl37","msl38","msl39",
        		"msl40","msl41","msl32","msl33","msl34","msl35","msl36","msl37","msl38"};
        
        uiRuiFrames = new String[]{
        		"ui_rui2","ui_bar0","ui_bar1", "ui_su12",
        		"ui_su31","ui_rui5",
        		"ui_rui6","ui_rui7","ui_rui8","ui_rui9","ui_rui10","ui_rui11"        		
        		};
        uiGmFrames = new String[]{
        		"ui_gm0","ui_gm1","ui_gm2","ui_gm4",
        		"ui_gm5","ui_gm6","ui_gm7","ui_gm9"
        		};
        uiMainFrames = new String[]{
        		"ui_mui0","ui_mui1","ui_mui2","ui_mui3","ui_mui4",
        		"ui_mui5","ui_mui6","ui_mui7","ui_mui8","ui_mui9",
        		"ui_mui10","ui_mui11","ui_mui12","ui_mui13","ui_mui14",
        		"ui_mui15","ui_mui16","ui_mui17","ui_mui18","ui_mui19",
        		"ui_mui20","ui_mui21","ui_mui22","ui_mui23","ui_mui24",
        		"ui_mui25","ui_mui26","ui_mui27","ui_mui28","ui_su21","ui_su37"
        		};
        
        
        monsterMoveFrames = new String[][]{{"mon_ms19_0","mon_ms19_1","mon_ms19_2","mon_ms19_3","mon_ms19_4"},{"mon_ms20_0","mon_ms20_1","mon_ms20_2","mon_ms20_3","mon_ms20_4"},
                        {"mon_ms12_0","mon_ms12_1","mon_ms12_2","mon_ms12_3"},{"mon_ms8_0","mon_ms8_1","mon_ms8_2"},{"mon_ms10_0","mon_ms10_1","mon_ms10_2","mon_ms10_3"},
                        {"mon_ms7_0","mon_ms7_1","mon_ms7_2","mon_ms7_3"}};
        bgMapFrames = new String[][]{{"bg_map0_0","bg_map0_1"},{"bg_map1_0","bg_map1_1"},{"bg_map2_0","bg_map2_1"},{"bg_map3_0","bg_map3_1"},{"bg_map4_0","bg_map4_1"},
                {"bg_map5_0","bg_map5_1"},{"bg_map6_0","bg_map6_1"},{"bg_map7_0","bg_map7_1"},{"bg_map8_0","bg_map8_1"},{"bg_map9_0","bg_map9_1"},{"bg_map10_0","bg_map10_1"},
                {"bg_map11_0","bg_map11_1"},{"bg_map12_0","bg_map12_1"}};
        
        itemFrames = new String[][]{{"n56"},{"n57"},{"n58"},{"n59"},{"item4_0","item4_1","item4_2"},{"item5_0","item5_1","item5_2"}};
        
        keyItemFrames = new String[]{"kitem0","kitem1"};
        // Each of the six rows N holds jpN_0 to jpN_2, so every row has three entries.
        monsterSheet = new String[][]{{"jp0_0","jp0_1","jp0_2"},{"jp1_0","jp1_1","jp1_2"},{"jp2_0","jp2_1","jp2_2"},
        		{"jp3_0","jp3_1","jp3_2"},{"jp4_0","jp4_1","jp4_2"},{"jp5_0","jp5_1","jp5_2"}};
        extraIconNames = new String[]{"ui_ic0","ui_ic1","ui_ic2"};
        // Entry i is the prefix shared by row i of monsterMoveFrames, so a row added or reordered
        // there needs the same change here.
        skinNames = new String[]{"mon_ms19_","mon_ms20_","mon_ms12_","mon_ms8_","mon_ms10_","mon_ms7_"};
      
        // each entry: x, y, width, height
        frameRects = new int[][]{{-160,-130,320,100},{-160,-140,320,90},{240,120,320,240},{-600,-200,2000,350},{-640,-360,160,120},{-380,-250,150,280},{240,50,160,120},
        		{270,220,200,100},{80,-320,120,150},{-640,230,120,130},{530,-260,100,100},{-200,-40,180,70},{-200,110,180,70},{250,-220,100,100},{-100,110,200,70},
        		{240,-120,80,70},{-240,-180,480,450},{330,220,180,100},{-520,220,180,100},{-320,200,120,120},{240,-360,180,120},{-250,-180,100,100},{300,-360,100,120},
        		{-480,0,200,100},{-560,180,120,180},{-240,-50,160,200},{80,-50,160,200},{-270,-200,180,80},{490,-170,150,150},{340,120,110,110},{220,200,110,110},{340,250,110,110},
        		{480,200,110,110},{120,110,240,80},{120,190,240,80},{-420,-250,170,120},{-70,230,140,130},{-360,-75,150,150},{210,-75,150,150},{320,-275,80,80},{400,230,240,130},{-160,-220,320,80},
        		{400,-330,240,130},{360,230,300,150},{-600,230,300,150},{460,-360,140,100},{-100,140,200,100},{340,-340,160,120},{-410,-300,200,80},{-200,-300,200,80},{80,40,250,100},
        		{280,40,250,100},{-240,100,160,120},{80,100,160,120},{-80,100,160,120},{-340,60,160,120},{-120,100,240,180},{-300,30,240,180},{120,30,150,150}};
        
    }
}
