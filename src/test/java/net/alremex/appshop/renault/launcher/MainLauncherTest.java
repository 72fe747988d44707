/*
 * Checks the default application data directory built under the user's home.
 */
package net.alremex.appshop.renault.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MainLauncherTest {

    @Test
    void appDataDirTakesAppNameOnlyWithSuffixes() {
        Path root = Paths.get(System.getProperty("user.home"), ".local", "share");
        // With only the app name, the result is .local/share itself; the name is added only when
        // suffixes follow.
        assertEquals(root, MainLauncher.defaultAppDataDir("app"));
        assertEquals(root.resolve("app/logs/day"), MainLauncher.defaultAppDataDir("app", "logs", "day"));
    }
}
