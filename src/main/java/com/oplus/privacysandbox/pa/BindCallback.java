package com.oplus.privacysandbox.pa;

/**
 * BindCallback: BindCallback for bind PA.
 */
public interface BindCallback {
    void onBindSuccess(RemoteBinderDelegate remoteBinderDelegate);

    void onBindError(int errorCode, String message);
}
