// Stand-in for the application that the launcher starts (the real one is another program):
// the launcher sets these fields before it calls MainApplicationImpl.realMain2.
package net.alremex.appshop.renault.lsf.controller;

import java.nio.file.Path;

public class StartJarUtils {

    public static String[] initArgs;

    public static Path appInstallDir;
}
