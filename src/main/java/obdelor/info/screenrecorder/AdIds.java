/*
 * Three public, non-final static strings that any class can read or reassign.
 */
package obdelor.info.screenrecorder;

public class AdIds {
    public static String adIdFirst = "YOUR_PLACEMENT_ID_1";
    public static String adIdSecond = "YOUR_PLACEMENT_ID_2";
    public static String adIdThird = "YOUR_PLACEMENT_ID_3";
}
