/*
 * Function whose behaviour is chosen by mode. Mode 0 converts a PAEntity to its PAInfo. Modes 1
 * and 2 return a new empty ArrayList whatever String is passed in. Any other mode lowercases a
 * String using the default locale.
 */
package com.oplus.privacysandbox;

import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.ArrayList;
import java.util.function.Function;

public final class SandboxFunction implements Function {

    public final int mode;

    public SandboxFunction(int i) {
        this.mode = i;
    }

    @Override
    public final Object apply(Object obj) {
        switch(this.mode) {
            case 0:
                return ((PAEntity) obj).toPAInfo();
            case 1:
            {
                String key = (String) obj;
                return new ArrayList<>();
            }
            case 2:
            {
                String key = (String) obj;
                return new ArrayList<>();
            }
            case 3:
                return ((String) obj).toLowerCase();
            default:
                return ((String) obj).toLowerCase();
        }
    }

}
