package com.oplus.privacysandbox.zip;

import annotation.ColumnName;

import java.util.List;

/**
 * Flags are kept as text here, unlike the int flags in the stored permission entity.
 */
public class PermissionAbility {
    @ColumnName("name")
    public String name;

    @ColumnName("certs")
    public List<String> certs;

    @ColumnName("flags")
    public String flags;
}
