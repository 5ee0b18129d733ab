package com.oplus.privacysandbox;

import com.oplus.privacysandbox.CalleeInfo;

interface IConnectCallback {
    void onSuccess(in CalleeInfo callee, IBinder binder);
    void onError(in CalleeInfo callee, int code, String message);
    void onDeath(in CalleeInfo callee);
}
