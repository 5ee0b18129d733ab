package com.oplus.securepay;

import com.oplus.securepay.ISampleStateCallback;

interface ISampleStart {
    void registerStartStatus(ISampleStateCallback callback, String appNames);
}
