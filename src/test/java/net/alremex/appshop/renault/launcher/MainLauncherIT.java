/*
 * Integration tests that run the packaged launcher in a child JVM and check its merged output,
 * exit code and log file. Each test compiles the stub sources with javac and packs them with the
 * jar tool. The jars go where the launcher looks: an updates folder under the redirected home, the
 * launcher's lib folder, or a versions folder of a source checkout.
 */
package net.alremex.appshop.renault.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the packaged launcher as a child JVM on application jars built from the stand-in in stubs/. */
class MainLauncherIT {

    /**
     * Resolved against the working directory, so the launcher must already be packaged under
     * target before these tests run.
     */
    private static final Path LAUNCHER_JAR = Paths.get("target", "launcher-1.0.0.jar").toAbsolutePath();
    private static final String STUBS = "stubs/net/alremex/appshop/renault/lsf/controller/";

    /**
     * Fresh for each test; user.home points below it, so updates, logs and data stay inside it.
     */
    @TempDir
    Path tmp;

    record Run(String out, int exit) {
    }

    private Run run(String... javaArgs) throws Exception {
        // Uses the java binary of the JVM running the tests; the demo toolbox version gives the
        // demo segment in paths such as .local/share/demo.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + tmp.resolve("home"), "-Dversion.toolbox=demo"));
        command.addAll(List.of(javaArgs));
        // Merging stderr lets assertions find launcher messages on either stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(out, process.waitFor());
    }

    private static Path compileStandIn(Path classes) {
        // A nonzero javac result fails the test at once; the source paths are relative to the
        // working directory.
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err,
                "-d", classes.toString(), STUBS + "StartJarUtils.java", STUBS + "MainApplicationImpl.java"));
        return classes;
    }

    private static Path jar(Path classes, Path jar) throws Exception {
        // Parent folders are created, so callers can target folders such as updates that do not
        // exist yet.
        Files.createDirectories(jar.getParent());
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "cf", jar.toString(), "-C", classes.toString(), "."));
        return jar;
    }

    private Path installLauncher() throws Exception {
        // Placing the jar in install/lib makes the launcher report tmp/install as appInstallDir,
        // as the first test asserts.
        Path launcher = Files.createDirectories(tmp.resolve("install/lib")).resolve("launcher-1.0.0.jar");
        return Files.copy(LAUNCHER_JAR, launcher);
    }

    private static String started(Path jar) throws Exception {
        // Matches the code-source URL the application prints, e.g. file:/.../app-1.10.0.jar.
        return "Application started from " + jar.toUri().toURL();
    }

    @Test
    void installedStartTakesNewestUpdateAndHandsOverArgs() throws Exception {
        Path launcher = installLauncher();
        Path app = jar(compileStandIn(tmp.resolve("classes")), tmp.resolve("app.jar"));
        Path updates = Files.createDirectories(tmp.resolve("home/.local/share/demo/updates"));
        // Lexical order would rank 1.9.0 above 1.10.0, so expecting 1.10.0 checks that version
        // parts are compared as numbers.
        for (String version : new String[]{"1.2.5", "1.9.0", "1.10.0"}) {
            Files.copy(app, updates.resolve("app-" + version + ".jar"));
        }

        // "two three" is one argument and must reach the application unsplit.
        Run run = run("-jar", launcher.toString(), "one", "two three");

        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains(started(updates.resolve("app-1.10.0.jar")) + " args=[one, two three]"
                + " initArgs=[one, two three] appInstallDir=" + tmp.resolve("install")), run.out());
        assertTrue(Files.readString(tmp.resolve("home/.local/share/demo/logs_launcher/demo.log")).contains("Starting jar"));
    }

    @Test
    void installedStartFallsBackToNewestJarBesideLauncher() throws Exception {
        Path launcher = installLauncher();
        // No updates folder exists here, so the launcher has to fall back to the jars beside it in
        // lib.
        Path older = jar(compileStandIn(tmp.resolve("classes")), launcher.resolveSibling("app-2.0.1.jar"));
        Path newer = Files.copy(older, launcher.resolveSibling("app-2.0.10.jar"));

        Run run = run("-jar", launcher.toString());
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains(started(newer)), run.out());

        // With no jar left, the launcher exits with 1.
        Files.delete(older);
        Files.delete(newer);
        run = run("-jar", launcher.toString());
        assertEquals(1, run.exit(), run.out());
        assertTrue(run.out().contains("Did not find any jar"), run.out());
    }

    @Test
    void startFromSourcesTakesJarUnderVersionsFolder() throws Exception {
        // Routes log4j output to the console, so launcher log messages appear in the captured
        // output.
        Path log4j = Files.writeString(tmp.resolve("log4j.properties"), "log4j.rootLogger=INFO, console\n"
                + "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.console.layout=org.apache.log4j.SimpleLayout\n");
        String logging = "-Dlog4j.configuration=" + log4j.toUri();
        String main = MainLauncher.class.getName();
        String classFile = main.replace('.', '/') + ".class";
        Path checkout = tmp.resolve("rcs-toolbox");
        Path inCheckout = checkout.resolve("launcher/classes");
        Path outside = tmp.resolve("classes");
        // Identical launcher classes inside and outside an rcs-toolbox checkout; only the class
        // path differs between the runs below.
        for (Path classes : new Path[]{inCheckout, outside}) {
            Files.createDirectories(classes.resolve(classFile).getParent());
            Files.copy(Paths.get("target/classes", classFile), classes.resolve(classFile));
        }
        // The directory comes before the jar, so MainLauncher loads from the checkout copy.
        String classPath = inCheckout + File.pathSeparator + LAUNCHER_JAR;
        Path app = jar(compileStandIn(tmp.resolve("app")), checkout.resolve("versions/bsx/update/lib/app.jar"));
        Files.createDirectories(checkout.resolve("versions/empty/update"));

        Run run = run(logging, "-cp", classPath, main, "arg");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains(started(app) + " args=[arg]"), run.out());

        // An unknown version is only reported: exit code 0 and nothing started.
        run = run(logging, "-Dtoolbox.debug.version=missing", "-cp", classPath, main);
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("versions/missing/update) does not exists"), run.out());
        assertFalse(run.out().contains("Application started"), run.out());

        run = run(logging, "-Dtoolbox.debug.version=empty", "-cp", classPath, main);
        assertEquals(1, run.exit(), run.out());
        assertTrue(run.out().contains("Did not find any jar"), run.out());

        // Loaded outside any rcs-toolbox folder, the launcher cannot find the checkout and exits
        // with 255.
        run = run(logging, "-cp", outside + File.pathSeparator + LAUNCHER_JAR, main);
        assertEquals(255, run.exit(), run.out());
        assertTrue(run.out().contains("Cannot found source directory 'rcs-toolbox'"), run.out());
    }

    @Test
    void failuresAreLoggedAndExitWith255() throws Exception {
        Path launcher = installLauncher();
        Path classes = compileStandIn(tmp.resolve("classes"));
        // Without this class the jar's entry class cannot be loaded, which yields the generic
        // error without JVM details.
        Path appClass = classes.resolve("net/alremex/appshop/renault/lsf/controller/MainApplicationImpl.class");
        byte[] bytes = Files.readAllBytes(appClass);
        Files.delete(appClass);
        Path updates = tmp.resolve("home/.local/share/demo/updates");
        jar(classes, updates.resolve("app-1.0.0.jar"));

        Run run = run("-jar", launcher.toString());
        assertEquals(255, run.exit(), run.out());
        assertTrue(run.out().contains("Global error"), run.out());
        assertFalse(run.out().contains("VM Name:"), run.out());

        // Class-file bytes 6 and 7 hold the big-endian major version, 44 plus the release; 45 plus
        // the running release (62 on 17) is one release too new, and for that failure the launcher
        // prints VM details.
        int tooNewMajor = 45 + Runtime.version().feature();
        bytes[6] = (byte) (tooNewMajor >> 8);
        bytes[7] = (byte) tooNewMajor;
        Files.write(appClass, bytes);
        // 1.0.1 outranks 1.0.0, so the second run picks the patched jar.
        jar(classes, updates.resolve("app-1.0.1.jar"));

        run = run("-jar", launcher.toString());
        assertEquals(255, run.exit(), run.out());
        assertTrue(run.out().contains("VM Name: "), run.out());
    }
}
