package dev.architectury.platform;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for Architectury API's Platform: only the game's folders, which the launcher sets.
 */
public final class Platform {
    private static Path gameFolder = Paths.get("").toAbsolutePath();

    private Platform() {}

    /** Called by the stand-in launcher with its --gameDir. */
    public static void setGameFolder(Path folder) {
        gameFolder = folder.toAbsolutePath();
    }

    public static Path getConfigFolder() {
        return gameFolder.resolve("config");
    }
}
