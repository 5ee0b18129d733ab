package com.oplus.privacysandbox;

import android.os.ParcelFileDescriptor;
import com.oplus.privacysandbox.IConnectCallback;
import com.oplus.privacysandbox.IEventListener;
import com.oplus.privacysandbox.IInstallCallback;
import com.oplus.privacysandbox.PAInfo;
import com.oplus.privacysandbox.PAInfoFilter;

/** The binder that the provider hands to client apps under "sdk". */
interface ISandbox {
    boolean connectPA(String appId, String paId, String description, IConnectCallback callback);
    void disconnectPA(IConnectCallback callback);
    List<PAInfo> queryPaInfo(in PAInfoFilter filter);
    boolean setPARules(in ParcelFileDescriptor pfd);
    boolean installPA(in ParcelFileDescriptor pfd, IInstallCallback callback);
    boolean uninstallPA(String paId);
    void setEventListener(IEventListener listener);
}
