package com.oplus.privacysandbox;

interface IResultCallbackRpc {
    void onSuccess();
    void onError(int code, String message);
}
