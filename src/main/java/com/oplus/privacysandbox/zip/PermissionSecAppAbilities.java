package com.oplus.privacysandbox.zip;

import annotation.ColumnName;

import java.util.List;

/**
 * Permission abilities granted to one security app.
 */
public class PermissionSecAppAbilities {
    @ColumnName("secAppId")
    public String secAppId;

    @ColumnName("permission")
    public List<PermissionAbility> permission;
}
