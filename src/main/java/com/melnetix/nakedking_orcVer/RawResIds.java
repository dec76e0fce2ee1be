/*
 * Holds 71 int identifier constants: gtm_analytics followed by seventy numbered entries, snd00 to
 * snd69. The values run without gaps in declaration order, starting at 2131034112, so an sndNN
 * value is 2131034113 plus its two-digit number. For example, snd42 is 2131034113 + 42 =
 * 2131034155. Each field is a static final int set from a literal, so any class that reads it gets
 * a compiled-in copy and must be rebuilt after a value changes.
 */
package com.melnetix.nakedking_orcVer;

public final class RawResIds {
   public static final int gtm_analytics = 2131034112;
   /**
    * snd00 is one above gtm_analytics. Adding n to it yields the value of the matching sndNN for n
    * from 0 to 69, but n of 70 or more gives 2131034183 or higher, which no constant here
    * declares.
    */
   public static final int snd00 = 2131034113;
   public static final int snd01 = 2131034114;
   public static final int snd02 = 2131034115;
   public static final int snd03 = 2131034116;
   public static final int snd04 = 2131034117;
   public static final int snd05 = 2131034118;
   public static final int snd06 = 2131034119;
   public static final int snd07 = 2131034120;
   public static final int snd08 = 2131034121;
   public static final int snd09 = 2131034122;
   public static final int snd10 = 2131034123;
   public static final int snd11 = 2131034124;
   public static final int snd12 = 2131034125;
   public static final int snd13 = 2131034126;
   public static final int snd14 = 2131034127;
   public static final int snd15 = 2131034128;
   public static final int snd16 = 2131034129;
   public static final int snd17 = 2131034130;
   public static final int snd18 = 2131034131;
   public static final int snd19 = 2131034132;
   public static final int snd20 = 2131034133;
   public static final int snd21 = 2131034134;
   public static final int snd22 = 2131034135;
   public static final int snd23 = 2131034136;
   public static final int snd24 = 2131034137;
   public static final int snd25 = 2131034138;
   public static final int snd26 = 2131034139;
   public static final int snd27 = 2131034140;
   public static final int snd28 = 2131034141;
   public static final int snd29 = 2131034142;
   public static final int snd30 = 2131034143;
   public static final int snd31 = 2131034144;
   public static final int snd32 = 2131034145;
   public static final int snd33 = 2131034146;
   public static final int snd34 = 2131034147;
   public static final int snd35 = 2131034148;
   public static final int snd36 = 2131034149;
   public static final int snd37 = 2131034150;
   public static final int snd38 = 2131034151;
   public static final int snd39 = 2131034152;
   public static final int snd40 = 2131034153;
   public static final int snd41 = 2131034154;
   public static final int snd42 = 2131034155;
   public static final int snd43 = 2131034156;
   public static final int snd44 = 2131034157;
   public static final int snd45 = 2131034158;
   public static final int snd46 = 2131034159;
   public static final int snd47 = 2131034160;
   public static final int snd48 = 2131034161;
   public static final int snd49 = 2131034162;
   public static final int snd50 = 2131034163;
   public static final int snd51 = 2131034164;
   public static final int snd52 = 2131034165;
   public static final int snd53 = 2131034166;
   public static final int snd54 = 2131034167;
   public static final int snd55 = 2131034168;
   public static final int snd56 = 2131034169;
   public static final int snd57 = 2131034170;
   public static final int snd58 = 2131034171;
   public static final int snd59 = 2131034172;
   public static final int snd60 = 2131034173;
   public static final int snd61 = 2131034174;
   public static final int snd62 = 2131034175;
   public static final int snd63 = 2131034176;
   public static final int snd64 = 2131034177;
   public static final int snd65 = 2131034178;
   public static final int snd66 = 2131034179;
   public static final int snd67 = 2131034180;
   public static final int snd68 = 2131034181;
   /**
    * snd69, at 2131034182, is the highest value in this class and closes the contiguous sound
    * block.
    */
   public static final int snd69 = 2131034182;

   public RawResIds() {
   }
}
