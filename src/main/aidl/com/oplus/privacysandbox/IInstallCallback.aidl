package com.oplus.privacysandbox;

import com.oplus.privacysandbox.PAInfo;

interface IInstallCallback {
    void onSuccess(in PAInfo info);
    void onError(int code, String message);
}
