/*
 * Holds a fixed table of integer constants, split into an upper-case and a lower-case lettered
 * group, which other code reads by static field access; nothing here computes or looks values up.
 */
package app.resources;

/**
 * Declared abstract with no abstract members, so it cannot be instantiated and its fields are
 * reached only through the class name.
 */
public  abstract class ResourceIds
{
    /**
     * The fields are not final, so any code can reassign them at runtime; upper A to G run
     * consecutively from 2131296288 to 2131296294, one past lower Z.
     */
    public static int resourceIdUpperA = 2131296288;
    public static int resourceIdUpperB = 2131296289;
    public static int resourceIdUpperC = 2131296290;
    public static int resourceIdUpperD = 2131296291;
    public static int resourceIdUpperE = 2131296292;
    public static int resourceIdUpperF = 2131296293;
    public static int resourceIdUpperG = 2131296294;
    /**
     * Values jump from 2131296294 to 2131296445 here, then rise by one through M at 2131296450.
     */
    public static int resourceIdUpperH = 2131296445;
    public static int resourceIdUpperI = 2131296446;
    public static int resourceIdUpperJ = 2131296447;
    public static int resourceIdUpperK = 2131296448;
    public static int resourceIdUpperL = 2131296449;
    public static int resourceIdUpperM = 2131296450;
    /**
     * N at 2131296453 leaves a gap of two after M.
     */
    public static int resourceIdUpperN = 2131296453;
    public static int resourceIdUpperO = 2131296454;
    public static int resourceIdUpperP = 2131296455;
    public static int resourceIdUpperQ = 2131296459;
    /**
     * The lower group runs without gaps from 2131296262 for A to 2131296287 for Z, 26 values.
     */
    public static int resourceIdLowerA = 2131296262;
    public static int resourceIdLowerB = 2131296263;
    public static int resourceIdLowerC = 2131296264;
    public static int resourceIdLowerD = 2131296265;
    public static int resourceIdLowerE = 2131296266;
    public static int resourceIdLowerF = 2131296267;
    public static int resourceIdLowerG = 2131296268;
    public static int resourceIdLowerH = 2131296269;
    public static int resourceIdLowerI = 2131296270;
    public static int resourceIdLowerJ = 2131296271;
    public static int resourceIdLowerK = 2131296272;
    public static int resourceIdLowerL = 2131296273;
    public static int resourceIdLowerM = 2131296274;
    public static int resourceIdLowerN = 2131296275;
    public static int resourceIdLowerO = 2131296276;
    public static int resourceIdLowerP = 2131296277;
    public static int resourceIdLowerQ = 2131296278;
    public static int resourceIdLowerR = 2131296279;
    public static int resourceIdLowerS = 2131296280;
    public static int resourceIdLowerT = 2131296281;
    public static int resourceIdLowerU = 2131296282;
    public static int resourceIdLowerV = 2131296283;
    public static int resourceIdLowerW = 2131296284;
    public static int resourceIdLowerX = 2131296285;
    public static int resourceIdLowerY = 2131296286;
    public static int resourceIdLowerZ = 2131296287;
    
}
