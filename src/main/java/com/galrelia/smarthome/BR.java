/*
 * Integer ids for bindable property names, numbered in alphabetical order from _all at 0 to
 * viewName at 14; a binding's setVariable receives these numbers, so renumbering one must be
 * matched wherever the same table is kept.
 */
package com.galrelia.smarthome;

/** Bindable ids, normally generated; the same numbers as DataBinderMapperImpl.InnerBrLookup. */
public class BR {
  /**
   * In data binding, 0 stands for every property at once.
   */
  public static final int _all = 0;
  public static final int confirmTransferVisibility = 1;
  public static final int enterReceiverVisibility = 2;
  public static final int firstSubInfo = 3;
  public static final int firstSubInfoVisibility = 4;
  public static final int headerTitle = 5;
  public static final int majorInfo = 6;
  public static final int model = 7;
  public static final int performTransferVisibility = 8;
  public static final int scanQrVisibility = 9;
  public static final int secondSubInfo = 10;
  public static final int secondSubInfoVisibility = 11;
  public static final int title = 12;
  public static final int transferSuccessfulVisibility = 13;
  public static final int viewName = 14;
}
