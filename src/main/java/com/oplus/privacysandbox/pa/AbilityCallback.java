package com.oplus.privacysandbox.pa;

/**
 * AbilityCallback: AbilityCallback for caller.
 */
public interface AbilityCallback {

}
