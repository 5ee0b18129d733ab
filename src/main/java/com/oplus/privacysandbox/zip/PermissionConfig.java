package com.oplus.privacysandbox.zip;

import annotation.ColumnName;

import java.util.List;

/**
 * Permission config for one paId, versioned and listing the abilities it grants.
 */
public class PermissionConfig {
    @ColumnName("paId")
    public String paId;

    @ColumnName("version")
    public long version;

    @ColumnName("description")
    public String description;

    @ColumnName("abilities")
    public List<PermissionAbility> abilities;
}
