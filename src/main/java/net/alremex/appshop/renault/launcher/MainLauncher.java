/*
 * Chooses an application jar and starts it in a separate class loader. When the launcher runs from
 * a jar, it sets up log4j and takes the highest-versioned jar from the per-user "updates" folder.
 * If that folder has no matching jar, it takes the highest-versioned jar beside the launcher
 * instead. When run from a classes folder, it climbs to the "rcs-toolbox" directory and searches
 * versions/<version>/update. The chosen jar's StartJarUtils receives the arguments and install dir
 * before realMain2 is invoked; any Throwable is logged and ends the JVM with -1.
 */
package net.alremex.appshop.renault.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainLauncher {

    protected static final Logger LOG = LoggerFactory.getLogger(MainLauncher.class);

    /**
     * @param appName  app folder name, only used when suffixes are given
     * @param suffixes optional additional directories
     * @return the user's default location for app data
     * like this:
     * Win: $APPDATA\$appName\$suffix1\$suffix2...
     * Mac: $HOME/Library/Application Support/$appName/$suffix1/$suffix2...
     * Linux: $HOME/.local/share/$appName/$suffix1/...
     */
    public static Path defaultAppDataDir(String appName, String... suffixes) {
        // appName is prepended only when suffixes are given; with none, appName is dropped and the
        // bare platform folder is returned. Example: ("app", "updates") on Linux gives
        // $HOME/.local/share/app/updates.
        if (ArrayUtils.isNotEmpty(suffixes)) {
            suffixes = ArrayUtils.insert(0, suffixes, appName);
        } else {
            // A null or empty varargs array becomes an empty array, so Paths.get always receives a
            // non-null array.
            suffixes = new String[0];
        }
        String appDataDir;
        if (SystemUtils.IS_OS_WINDOWS) {
            appDataDir = System.getenv("APPDATA");
        } else if (SystemUtils.IS_OS_MAC) {
            appDataDir = Paths.get(System.getProperty("user.home"), "Library", "Application Support").toString();
        } else {
            appDataDir = Paths.get(System.getProperty("user.home"), ".local", "share").toString();
        }
        return Paths.get(appDataDir, suffixes);
    }

    public static File getTmpDir(String appName, String[] suffixes) {
        // The directory tree is created on demand; the returned File names the same path whether
        // or not mkdirs created it.
        File rootDirectory = defaultAppDataDir(appName, suffixes).toFile();
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }
        return rootDirectory;
    }

    public static void initLog4j(String logLevel, String appName) throws IOException {
        // avoid warning : log4j:WARN No appenders could be found for logger (...)
        org.apache.log4j.Logger.getLogger("net.alremex.appshop.renault.launcher").setLevel(Level.toLevel(logLevel));
        org.apache.log4j.Logger.getLogger("com.vinumeris.updatefx").setLevel(Level.toLevel(logLevel));
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        // The root stays at INFO, so loggers outside the two above log at INFO or higher.
        rootLogger.setLevel(Level.INFO);
        // Because a suffix is passed, the file lands in <app
        // data>/<appName>/logs_launcher/<appName>.log.
        File logFile = new File(getTmpDir(appName, new String[]{"logs_launcher"}), appName + ".log");
        // Both appenders go on the root logger, so every logger's output reaches both the console
        // and the file.
        getLogAppenders(logFile.getAbsolutePath()).forEach(rootLogger::addAppender);
        LOG.info("Logs will be saved to {}", logFile.toURI());
    }

    private static List<Appender> getLogAppenders(String fileUrl) throws IOException {
        // The console layout shows the thread and short logger name, while the file layout shows
        // the full caller class. The file appender opens the file on construction, hence the
        // IOException. It rolls over daily, renaming the old file with a ".yyyy-MM-dd" suffix.
        return Arrays.asList(new ConsoleAppender(
                        new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] [%c{1}] [%M] %m%n"), "System.out"),
                new DailyRollingFileAppender(
                        new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%C] [%M] %m%n"), fileUrl, ".yyyy-MM-dd"));
    }


    /**
     * @param mainClass
     * @return a {@link Path} for a {@link Class}'s code base
     */
    public static Path findCodePath(Class<?> mainClass) {
        try {                                  // could be a folder or a .jar
            // For a class loaded from a jar this is the jar file; for an IDE run it is the classes
            // directory, which main tells apart by the ".jar" ending.
            return Paths.get(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {       // should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * The result is the jar's grandparent on every OS; the Mac branch also normalises it and makes
     * it absolute. Example: /opt/app/lib/x.jar gives /opt/app.
     */
    private static Path codePathToInstallDir(Path origJarPath) {
        Path installDir;
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            installDir = origJarPath.getParent().getParent();
        } else if (os.contains("mac")) {
            installDir = origJarPath.getParent().resolve("../../").normalize().toAbsolutePath();
        } else {
            //Unix and Solaris
            installDir = origJarPath.getParent().getParent();
        }

        return installDir;
    }


    public static void main(String[] args) {
        try {
            // This property supplies the app-data folder name and the log file name; the IDE
            // branch never reads it.
            final String appName = System.getProperty("version.toolbox");

            Path launcherCodePath = findCodePath(MainLauncher.class);
            Path jarToStart;
            if (launcherCodePath.toString().endsWith(".jar")) {
                // This will happen with production jar
                initLog4j("DEBUG", appName);

                // Test update
                final Path updateDir = defaultAppDataDir(appName,"updates");
                Optional<String> max = Optional.empty();

                // A missing updates folder raises NoSuchFileException, which leaves max empty.
                // Other I/O errors reach the outer catch.
                try (Stream<Path> paths = Files.list(updateDir)) {
                     // Names are compared with Maven artifact-version ordering on the whole file
                     // name rather than plain string order.
                     max = paths.map(path -> path.getFileName().toString())
                            .filter(path -> path.matches(".*.jar"))
                            .max(Comparator.comparing(DefaultArtifactVersion::new));
                } catch (NoSuchFileException e) {
                    LOG.warn("No folder update dir");
                }

                if(max.isPresent()){
                    String maxPath = max.get();

                    LOG.info("Last update is {}", maxPath);
                    // Any matching jar in the updates folder wins over the jars installed beside
                    // the launcher.
                    jarToStart = Paths.get(updateDir.toString(),maxPath);
                }else {
                    LOG.info("No file found in update folder");
                    final Path folderPath = launcherCodePath.getParent();
                    List<String> jars;
                    try (Stream<Path> paths = Files.list(folderPath)) {
                        // Names containing "launcher" are dropped so the launcher never picks its
                        // own jar.
                        jars = paths.map(path -> path.getFileName().toString())
                                .filter(path -> path.matches(".*.jar"))
                                .filter(path -> !path.contains("launcher")) // Avoid launch launcher jar
                                .collect(Collectors.toList());
                    }

                    LOG.info("Jars found {}", jars);
                    if(jars.isEmpty()){
                        LOG.error("Did not find any jar");
                        System.exit(1);
                        // The return after System.exit lets the compiler treat jarToStart as
                        // assigned on every path that continues.
                        return;
                    }

                    // get() cannot fail here because the empty case exited above.
                    String maxPath = jars
                            .stream()
                            .max(Comparator.comparing(DefaultArtifactVersion::new))
                            .get();
                    jarToStart = Paths.get(folderPath.toString(),maxPath);
                }
            } else {
                LOG.info("Launch from IDE detected !");
                // walk up to the 'rcs-toolbox' source directory; leaving this block by break means a jar was found
                searchSourceDir:
                {
                    do {
                        // Path.endsWith matches whole name elements, so only a directory named
                        // exactly "rcs-toolbox" stops the climb.
                        if (launcherCodePath.endsWith("rcs-toolbox")) {
                            String version = System.getProperty("toolbox.debug.version");

                            if (version == null) {
                                version = "bsx";

                                LOG.info("Property 'toolbox.debug.version' not set; using default version '" + version + "'.");
                            } else {
                                LOG.info("Property 'toolbox.debug.version' set; using version '" + version + "'.");
                            }

                            // Resolves to <rcs-toolbox>/versions/<version>/update, for example
                            // versions/bsx/update with the default.
                            final Path versionsBuildFolder = launcherCodePath
                                    .resolve("versions")
                                    .resolve(version)
                                    .resolve("update" );

                            if(Files.exists(versionsBuildFolder)){
                                Optional<Path> max;
                                // Files.walk searches every depth below the folder, unlike the
                                // single-level Files.list used for installed jars.
                                try (Stream<Path> paths = Files.walk(versionsBuildFolder)) {
                                    max = paths
                                            .filter(path -> {
                                                String pathName = path.getFileName().toString();
                                                return !pathName.contains("launcher")
                                                        && pathName.matches(".*.jar");
                                            })
                                            .max(Comparator.comparing(path -> new DefaultArtifactVersion(path.getFileName().toString())));
                                }
                                if(max.isPresent()){
                                    jarToStart = max.get();
                                    LOG.info("Last update is {}", jarToStart);
                                    // Leaving the labelled block here skips the error below, which
                                    // is reached only when no ancestor matched.
                                    break searchSourceDir;
                                }else{
                                    LOG.error("Did not find any jar");
                                    System.exit(1);
                                    return;
                                }
                            }else{
                                LOG.error("The build folder ("+versionsBuildFolder+") does not exists ! You need to build the toolbox before using the local run configuration !");
                                // Returns without calling System.exit, so no error status is set
                                // here.
                                return;
                            }
                        }

                        // getParent returns null at the filesystem root, which ends the loop.
                        launcherCodePath = launcherCodePath.getParent();
                    } while (launcherCodePath != null);

                    LOG.error("Cannot found source directory 'rcs-toolbox'; Did you rename the repo ?");
                    System.exit(-1);
                    return;
                }
            }

            LOG.info("Starting jar {}", jarToStart);

            // The parent is the launcher loader's parent, so classes on the launcher's own
            // classpath are not visible to the loaded jar. The loader is closed once realMain2
            // returns or throws.
            try (URLClassLoader jarLoader = new URLClassLoader(new URL[]{jarToStart.toUri().toURL()}, MainLauncher.class.getClassLoader().getParent())) {
                // Setting the context loader makes the StartJarUtils lookup below, and any library
                // using the context loader, resolve against the started jar.
                Thread.currentThread().setContextClassLoader(jarLoader);

                Class<?> jarMainApplicationImpl = Class.forName("net.alremex.appshop.renault.lsf.controller.MainApplicationImpl", true, jarLoader);

                // hand the launch arguments and install dir to the loaded application before calling its main
                Class<?> startJarUtilsClass = Class.forName("net.alremex.appshop.renault.lsf.controller.StartJarUtils",
                        true, Thread.currentThread().getContextClassLoader());

                // A null target means these are static fields; they are set before realMain2 is
                // invoked so they are in place when it runs.
                startJarUtilsClass.getField("initArgs").set(null, args);
                // In the IDE branch launcherCodePath has been moved up to the rcs-toolbox
                // directory, so the install dir becomes that directory's grandparent.
                startJarUtilsClass.getField("appInstallDir").set(null, codePathToInstallDir(launcherCodePath));

                Method main = jarMainApplicationImpl.getMethod("realMain2", String[].class);
                // Wrapping args in an Object[] passes the String[] as the single argument instead
                // of spreading it as varargs.
                main.invoke(null, new Object[]{args});
            }


        } catch (Throwable e) {
            // This error means a loaded class targets a newer Java release than the running JVM,
            // so the VM and specification details are logged first.
            if (e instanceof UnsupportedClassVersionError) {
                RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                String msg = String.format(
                        "System information:\n" +
                                "VM Name: %s\n" +
                                "VM Vendor: %s\n" +
                                "VM Version: %s\n" +
                                "Spec Name: %s\n" +
                                "Spec Vendor: %s\n" +
                                "Spec Version: %s",
                        runtimeMXBean.getVmName(),
                        runtimeMXBean.getVmVendor(),
                        runtimeMXBean.getVmVersion(),
                        runtimeMXBean.getSpecName(),
                        runtimeMXBean.getSpecVendor(),
                        runtimeMXBean.getSpecVersion()
                );
                LOG.error(msg);
            }

            LOG.error("Global error", e);

            // Every failure in the launch path, including errors from the started application's
            // realMain2, ends the process with status -1.
            System.exit(-1);
        }


    }


}
