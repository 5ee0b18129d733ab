package com.oplus.securepay;

interface ISampleStateCallback {
    void onReady(int code);
    void onFailed(int code, String appName);
}
