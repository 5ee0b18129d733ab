package com.oplus.privacysandbox;

import com.oplus.privacysandbox.AvfFile;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.IGetRemoteBinderCallback;
import com.oplus.privacysandbox.IResultCallbackRpc;
import com.oplus.privacysandbox.ISecAppManagerCallback;
import com.oplus.privacysandbox.RemoteBinder;

/** The secure-app manager inside the VM, reached on vsock port 1199. */
interface ISecAppManager {
    void registerCallback(ISecAppManagerCallback callback);
    void setVerifyConfig(boolean verify);
    int installFile(in AvfFile file, IResultCallbackRpc callback);
    int uninstallSecApp(String appId, String paId, int uid);
    int bindSecAppRemoteIBinder(in CallerInfo caller, String appId, String paId, String description,
            IGetRemoteBinderCallback callback);
    void unbindSecAppRemoteIBinder(in RemoteBinder remoteBinder);
}
