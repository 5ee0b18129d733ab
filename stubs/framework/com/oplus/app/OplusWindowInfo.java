/*
 * Stand-in for the vendor framework's OplusWindowInfo: one visible window and the package that
 * owns it.
 */
package com.oplus.app;

public class OplusWindowInfo {
    public String packageName;

    public OplusWindowInfo(String packageName) {
        this.packageName = packageName;
    }
}
