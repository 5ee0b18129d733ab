package com.oplus.privacysandbox;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Keeps the app's System.exit calls (idle exit, VM stop, last listener's death) from ending the
 * test JVM while the tests run: an exit throws a SecurityException carrying its status in the
 * thread that called it.
 */
public class ExitGuard extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        System.setSecurityManager(null);
    }
}
