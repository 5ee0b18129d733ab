package com.oplus.privacysandbox.utils.dataoncommon.event;

/**
 * Each constant carries the string form used when the type is written out.
 */
public enum BigDataPAManager$PAType {
  PERMISSION("Permission"),
  UNINSTALL("Uninstall"),
  INSTALL("Install"),
  QUERY("Query");

  public final String mValue;

  BigDataPAManager$PAType(String value) {
    mValue = value;
  }
}
