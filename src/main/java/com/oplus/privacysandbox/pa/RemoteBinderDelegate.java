/*
 * Loads a PA's dex code from its zip file and builds the implementation binder for a remote
 * interface. A DexClassLoader over the zip, with the context's class loader as parent, backs a
 * RemoteInvocationHandler. That handler also receives the delegate's binder reference and a
 * PaZipParser for the zip. A dynamic IBinder proxy routed through the handler is passed to the
 * constructor of the class named by the interface plus "Impl", and the new instance becomes
 * implBinder.
 */
package com.oplus.privacysandbox.pa;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.RemoteBinder;

import dalvik.system.DexClassLoader;

import remote.RemoteInvocationHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/*
 * 托管RemoteBinder代理类和Impl类
 */
public final class RemoteBinderDelegate extends Binder {

    public final IBinder implBinder;

    public final RemoteInvocationHandler invocationHandler;

    public final RemoteBinder remoteBinder;

    public final AvfSandboxControl sandboxControl;

    public RemoteBinderDelegate(Context context, AvfSandboxControl control, RemoteBinder delegate,
                         String paInfo, String secAppName, String zipFile, String remoteBinderInterface) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        this.sandboxControl = control;
        this.remoteBinder = delegate;
        File outputDir = context.getDataDir();
        LogUtil.info("PARemoteBinderDelegate", "dexPath:" + zipFile + " OutputDir:" + outputDir.getAbsolutePath());
        File zipfile = new File(zipFile);
        // The zip is made read-only before the loader opens it, because recent Android releases
        // refuse to load writable dex files.
        zipfile.setReadOnly();
        ClassLoader parentClassLoader = context.getClassLoader();
        DexClassLoader loader = new DexClassLoader(zipFile, outputDir.getAbsolutePath(), null, parentClassLoader);
        PaZipParser zipParser = new PaZipParser(context, zipFile);
        IBinder betraySessionContextBinderRef = delegate.binderRef;
        RemoteInvocationHandler h = new RemoteInvocationHandler(betraySessionContextBinderRef, remoteBinderInterface, loader, paInfo, secAppName, zipParser);
        this.invocationHandler = h;

        Class<?>[] classes = new Class[]{IBinder.class};
        Object[] argsList = new Object[]{(IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), classes, h)};

        // For example, an interface named a.b.IFoo loads a.b.IFooImpl, which must have a public
        // constructor taking a single IBinder.
        String clsName = remoteBinderInterface + "Impl";
        Class<?> implClazz = loader.loadClass(clsName);
        LogUtil.info("PARemoteBinderDelegate", "clz:" + implClazz);

        Class<?>[] paraClz = new Class[]{IBinder.class};
        this.implBinder = (IBinder) implClazz.getConstructor(paraClz).newInstance(argsList);
    }
}
