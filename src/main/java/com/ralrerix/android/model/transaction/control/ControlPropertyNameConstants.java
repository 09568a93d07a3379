/*
 * Short JSON key names read by the ControlProperty classes when loading a control; each constant's
 * value is the literal key.
 */
package com.ralrerix.android.model.transaction.control;

public final class ControlPropertyNameConstants {

  /**
   * Control type code; the factory in ControlProperty switches on it.
   */
  public final static String T = "t";

  public final static String DM = "dm";

  public final static String ST = "st";

  /**
   * Shared by the base control key, the barcode match key and the list key.
   */
  public final static String K = "k";

  public final static String DT = "dt";

  /**
   * The control is required only when this holds 1.
   */
  public final static String REQ = "req";

  public final static String SIWC = "siwc";

  public final static String SGL = "sgl";

  public final static String STL = "stl";

  public final static String W = "w";

  public final static String MAX = "max";

  public final static String MIN = "min";

  public final static String ITV = "itv";

  /**
   * Read both as the DDIC marker, when it equals 2, and as the list and slider input type.
   */
  public final static String IPT = "ipt";

  public final static String IPR = "ipr";

  public final static String VLS = "vls";

  public final static String WM = "wm";

  public final static String EM = "em";

  public final static String N = "n";

  public final static String V = "v";

  public final static String PSW = "psw";

  public final static String MNL = "mnl";

  public final static String ML = "ml";

  public final static String VM = "vm";

  public final static String RGX = "rgx";

  public final static String EMIN = "emin";

  public final static String EMAX = "emax";

  public final static String SP = "sp";

  public final static String PL = "pl";

  public final static String M = "m";

  public final static String UST = "ust";

  public final static String MAXT = "maxt";

  public final static String MINT = "mint";

  /**
   * Slider label width percentage, 20 when absent.
   */
  public final static String LDW = "ldw";

  public final static String ICT = "ict";
}
