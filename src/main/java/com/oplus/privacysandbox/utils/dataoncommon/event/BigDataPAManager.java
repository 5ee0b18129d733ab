/*
 * Holds PAType, whose constants each carry a display string in mValue; for example, INSTALL gives
 * "Install".
 */
package com.oplus.privacysandbox.utils.dataoncommon.event;

public final class BigDataPAManager {
public enum PAType {
  PERMISSION("Permission"),
  UNINSTALL("Uninstall"),
  INSTALL("Install"),
  QUERY("Query");

  public final String mValue;

  PAType(String value) {
    mValue = value;
  }
}
}
