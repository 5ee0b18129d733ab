package com.oplus.privacysandbox;

import com.oplus.privacysandbox.RemoteBinder;

interface IGetRemoteBinderCallback {
    int onSuccess(in RemoteBinder remoteBinder);
    void onError(int code, String message);
    void onDeath();
}
