/*
 * Checks the mod's settings file through a launched client. It checks that the welcome message
 * shows once, about two seconds after the first join, and is recorded in the file. It also checks
 * that /tunnel config reload applies edits and writes the file back whole, that reset restores
 * defaults such as showing the token, and that an unparseable file gets replaced with defaults.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file as the welcome message and the /tunnel config commands use it. */
class TunnelConfigTest {
    @TempDir
    Path dir;

    @Test
    void theWelcomeShowsOnceAboutTwoSecondsAfterTheFirstJoin() throws Exception {
        try (Game game = new Game(dir, "Alice")) {
            // The welcome has to land between 1.5 and 3 seconds after joining.
            assertFalse(game.run("join", "wait 1500").contains("Welcome to Tunnely P2P!"));
            assertTrue(game.run("wait 1500").contains("Welcome to Tunnely P2P!"));
            assertTrue(Files.readString(dir.resolve("config/tunnelyp2p.json")).contains("\"hasShownWelcomeMessage\": true"));

            // A second join in the same run, with the flag now saved as true, prints no welcome
            // within 3 seconds.
            assertFalse(game.run("join", "wait 3000").contains("Welcome"));
        }
    }

    @Test
    void reloadTakesTheFileAsEditedAndResetBringsTheDefaultsBack() throws Exception {
        try (Game game = new Game(dir, "Alice")) {
            game.run("join");
            // The file is changed while the client runs, so only the reload picks it up.
            Game.config(dir, "{\"showTokenInChat\": false, \"advertisedHost\": \"127.0.0.1\"}");
            assertTrue(game.run("/tunnel config reload").contains("§a✓ Configuration reloaded"));
            // reload writes the file back whole, with the edit kept
            String saved = Files.readString(dir.resolve("config/tunnelyp2p.json"));
            assertTrue(saved.contains("\"showTokenInChat\": false") && saved.contains("\"upnpDiscoveryAddress\""), saved);

            String out = game.run("/tunnel create 2 600");
            // With showTokenInChat false, create reports the token only as hidden.
            assertTrue(out.contains("Token generated (not shown for privacy)."), out);
            assertFalse(out.contains("CLICK TO COPY TOKEN"), out);

            assertTrue(game.run("/tunnel config reset").contains("§a✓ Configuration reset to defaults"));
            // After reset the token is shown again with its copy action.
            assertTrue(game.run("/tunnel token").contains("§e§l[CLICK TO COPY TOKEN] [click copy_to_clipboard: "));
            game.run("/tunnel stop");
        }
    }

    @Test
    void anUnreadableFileIsReplacedByTheDefaults() throws Exception {
        // The broken file is in place before the client starts.
        Game.config(dir, "{not json");
        try (Game game = new Game(dir, "Alice")) {
            game.run("join", "/tunnel config reload");
        }
        // Read after close, so the file is whatever the client left on disk.
        assertTrue(Files.readString(dir.resolve("config/tunnelyp2p.json")).contains("\"showTokenInChat\": true"));
    }
}
