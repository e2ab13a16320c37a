package com.misarel.testutil;

import java.security.Permission;

/**
 * While installed, System.exit throws SecurityException("exit <status>") instead of ending the
 * test JVM, so a test can see the app exit.
 */
public class ExitTrap {

    public static void install() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void remove() {
        System.setSecurityManager(null);
    }
}
