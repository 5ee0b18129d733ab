/*
 * Stand-in for ART's dex class loading (Robolectric shadow of dalvik.system.BaseDexClassLoader,
 * which DexClassLoader extends). The JVM cannot read dex code, so a loader built over a dex path
 * finds its classes as class files in those zips/jars instead (a test PA zip carries its
 * "<iface>Impl" as class entries), through a URLClassLoader whose parent is the loader's parent.
 */
package host;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
    private URLClassLoader classFiles;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter,
            boolean isTrusted) {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                urls[i] = new File(paths[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        classFiles = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return classFiles.loadClass(name);
    }
}
