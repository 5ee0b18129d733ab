/*
 * Stand-in for the Android Virtualization Framework's VM registry (Robolectric shadow of
 * android.system.virtualmachine.VirtualMachineManager; the device must declare the feature
 * android.software.virtualization_framework for getSystemService to hand one out, and the
 * properties ro.boot.hypervisor.vm.supported / .protected_vm.supported for the VM kinds it runs;
 * the stand-in runs both kinds alike). A VM exists while its directory
 * <dataDir>/vm/<name> does: create makes it, delete removes it with all the VM keeps there.
 */
package host;

import android.content.Context;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineConfig;
import android.system.virtualmachine.VirtualMachineException;
import android.system.virtualmachine.VirtualMachineManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(VirtualMachineManager.class)
public class ShadowVirtualMachineManager {
    private static final Map<File, VirtualMachine> VMS = new ConcurrentHashMap<>();
    private Context context;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected VirtualMachine create(String name, VirtualMachineConfig config)
            throws VirtualMachineException {
        synchronized (VMS) {
            File root = root(name);
            if (root.exists() || !root.mkdirs()) {
                throw ShadowVirtualMachine.exception("Cannot create VM " + name + " in " + root);
            }
            VirtualMachine vm = ShadowVirtualMachine.create(name, root, config);
            VMS.put(root, vm);
            return vm;
        }
    }

    @Implementation
    protected VirtualMachine get(String name) {
        File root = root(name);
        return root.exists() ? VMS.get(root) : null;
    }

    @Implementation
    protected VirtualMachine getOrCreate(String name, VirtualMachineConfig config)
            throws VirtualMachineException {
        synchronized (VMS) {
            VirtualMachine vm = get(name);
            return vm != null ? vm : create(name, config);
        }
    }

    /** Deletes a stopped VM and its directory. */
    @Implementation
    protected void delete(String name) throws VirtualMachineException {
        synchronized (VMS) {
            VirtualMachine vm = get(name);
            if (vm == null) {
                throw ShadowVirtualMachine.exception("VM " + name + " does not exist");
            }
            ShadowVirtualMachine shadow = Shadow.extract(vm);
            shadow.markDeleted();
            try (Stream<java.nio.file.Path> files = Files.walk(root(name).toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                throw ShadowVirtualMachine.exception(e.toString());
            }
            VMS.remove(root(name));
        }
    }

    private File root(String name) {
        return new File(new File(context.getDataDir(), "vm"), name);
    }
}
