// Stand-in for the application that the launcher starts (the real one is another program):
// prints the jar it was loaded from and what the launcher handed it.
package net.alremex.appshop.renault.lsf.controller;

import java.util.Arrays;

public class MainApplicationImpl {

    public static void realMain2(String[] args) {
        System.out.println("Application started from " + MainApplicationImpl.class.getProtectionDomain().getCodeSource().getLocation()
                + " args=" + Arrays.toString(args)
                + " initArgs=" + Arrays.toString(StartJarUtils.initArgs)
                + " appInstallDir=" + StartJarUtils.appInstallDir);
    }
}
