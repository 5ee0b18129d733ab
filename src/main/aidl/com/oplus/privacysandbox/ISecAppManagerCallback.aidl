package com.oplus.privacysandbox;

/** What the VM asks back of the host. */
interface ISecAppManagerCallback {
    boolean checkAbilityPermission(String appId, String paId, String callerFinger, String calleeFinger);
    List<String> getAbilityPermission(String appId, String paId, String finger);
}
