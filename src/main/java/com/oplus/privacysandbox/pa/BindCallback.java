package com.oplus.privacysandbox.pa;

/**
 * BindCallback: BindCallback for bind PA.
 */
public interface BindCallback {

}
