/*
 * Matches a PAEntity only while its mAvfInstalled flag is false. The kind field is compared with
 * zero, but both branches apply this same test.
 */
package app.privacy.install;

import com.oplus.privacysandbox.storage.entity.PAEntity;

import csv.EntityFilter;

public final class AvfNotInstalledFilter implements EntityFilter {
    public final int kind;

    public AvfNotInstalledFilter(int kind) {
        this.kind = kind;
    }


    @Override
    public final boolean matches(Object entity) {
        boolean isDefaultKind = this.kind == 0;


        return isDefaultKind ? !((PAEntity)entity).mAvfInstalled : !((PAEntity)entity).mAvfInstalled;
    }
}
