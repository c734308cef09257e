/*
 * Launches a client through Game with a given settings file and drives the status, advanced and
 * management screens with commands, keys and clicks. It reads back the lines each screen draws.
 * find pulls one captured value out of that output, and count counts occurrences. Counting button
 * labels shows whether a rebuilt screen kept its old widgets. Tests that start hosting end the
 * session before closing.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status, advanced and management screens, driven as the launcher draws and clicks them. */
class ScreensTest {
    @TempDir
    Path dir;

    private Game launch(String json) throws Exception {
        Game.config(dir, json);
        return new Game(dir, "Alice");
    }

    private static String find(String regex, String out) {
        Matcher found = Pattern.compile(regex).matcher(out);
        assertTrue(found.find(), out);
        return found.group(1);
    }

    private static int count(String out, String text) {
        // The limit of -1 keeps trailing empty pieces so a match at the end still counts: "a b a"
        // split on "a" gives three pieces, so 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void guiAndAdvancedDrawTheSessionInactiveAndHosting() throws Exception {
        try (Game game = launch("{\"advertisedHost\": \"127.0.0.1\"}")) {
            String out = game.run("join", "/tunnel gui", "screen");
            assertTrue(out.contains("screen: Tunnel Status") && out.contains("§7Mode: §cInactive"), out);
            assertTrue(game.run("esc", "screen").contains("screen: none"));
            out = game.run("/tunnel advanced", "screen");
            assertTrue(out.contains("screen: Advanced Tunnel Status") && out.contains("§7Mode: §cInactive"), out);
            assertFalse(out.contains("Host Session"), out);
            assertTrue(game.run("click Close", "screen").contains("screen: none"));

            // The LAN port reported by create is kept to check the advanced screen's forwarding
            // line.
            String lanPort = find("§7Detected LAN port: §f(\\d+)", game.run("/tunnel create 2 600"));
            out = game.run("/tunnel gui", "screen");
            assertTrue(out.contains("§7Mode: §aHost") && out.contains("§7Connected Peers: §f0"), out);
            // Opened over the status screen, the advanced one goes back to it
            out = game.run("/tunnel advanced", "screen");
            assertTrue(out.contains("screen: Advanced Tunnel Status") && out.contains("§7Mode: §aHost"), out);
            assertTrue(out.contains("§7Listening port: §f25566"), out);
            assertTrue(out.contains("§7Forwarding to: §flocalhost:" + lanPort), out);
            assertTrue(out.contains("§7Max peers: §f2"), out);
            // With a TTL of 600, a few seconds may pass before the screen is read, so 590 to 600
            // is accepted.
            find("§7Time left: §f(59\\d|600)s", out);
            // Esc on the advanced screen returns to the status screen it was opened over.
            assertTrue(game.run("esc", "screen").contains("screen: Tunnel Status"));
            assertTrue(game.run("click Close", "screen").contains("screen: none"));
            game.run("/tunnel stop");
        }
    }

    @Test
    void managementRejectsBadFieldsAndSendsNothing() throws Exception {
        try (Game game = launch("{\"advertisedHost\": \"127.0.0.1\"}")) {
            game.run("join", "key U");
            // From the messages, field 1 takes max peers and field 2 the TTL; a third entry is an
            // extra step, and "tick" fills that slot otherwise.
            String[][] cases = {{"type 1 ", "§cInvalid input values"},
                {"type 1 99", "§cMax peers must be between 1-32"},
                {"type 1 2", "§cTTL must be between 60-86400 seconds", "type 2 30"},
                {"type 2 99999", "§cTTL must be between 60-86400 seconds"}};
            for (String[] bad : cases) {
                String out = game.run(bad[0], bad.length > 2 ? bad[2] : "tick", "click Create Server", "screen");
                assertTrue(out.contains(bad[1]) && out.contains("§7Status: §cInactive"), out);
                assertFalse(out.contains("Tunnel Created"), out);
                // Exactly one Create Server label shows the screen stayed in its create layout
                // without a second copy of its widgets.
                assertEquals(1, count(out, "Create Server"), out);
            }
            assertTrue(game.run("/tunnel status").contains("§7Mode: §cInactive"));
        }
    }

    @Test
    void managementCreatesCopiesTheTokenAndStops() throws Exception {
        try (Game game = launch("{\"advertisedHost\": \"127.0.0.1\"}")) {
            // The wait gives the screen time to rebuild into its hosting layout before it is
            // drawn.
            String out = game.run("join", "key U", "type 1 2", "type 2 600", "click Create Server", "wait 700", "screen");
            assertTrue(out.contains("§a§l✓ Tunnel Created!") && out.contains("§7Max Peers: §f2"), out);
            assertTrue(out.contains("§7TTL: §f10m"), out);
            // The rebuilt screen has the host's controls instead of the create ones
            String screen = out.substring(out.lastIndexOf("screen: Tunnely Management"));
            assertTrue(screen.contains("§7Status: §aHosting"), screen);
            assertEquals(1, count(screen, "Copy Token"), screen);
            assertEquals(1, count(screen, "Stop Session"), screen);
            assertFalse(screen.contains("Create Server"), screen);
            assertTrue(screen.contains("§7No peers connected"), screen);

            // The token is taken from the chat line's copy-to-clipboard action, then compared with
            // what Copy Token puts on the clipboard.
            String token = find("\\[click copy_to_clipboard: ([A-Za-z0-9_-]+)]", game.run("/tunnel token"));
            out = game.run("click Copy Token", "clipboard");
            assertTrue(out.contains("clipboard: " + token + "\n"), out);

            out = game.run("click Stop Session", "screen");
            assertTrue(out.contains("§7Status: §cInactive"), out);
            assertEquals(1, count(out, "Create Server"), out);
            assertFalse(out.contains("Stop Session") || out.contains("Copy Token"), out);
            assertTrue(game.run("/tunnel status").contains("§7Mode: §cInactive"));
        }
    }

    @Test
    void managementConnectsFromTheClipboardReloadsTheConfigAndCloses() throws Exception {
        try (Game game = launch("{\"advertisedHost\": \"127.0.0.1\"}")) {
            String out = game.run("join", "key U", "click Connect", "screen");
            assertTrue(out.contains("§cClipboard is empty") && !out.contains("Connecting to host"), out);
            long start = System.nanoTime();
            out = game.run("clipboard not-a-token", "click Connect", "screen");
            // The rebuild waits off the client thread: the click does not freeze the game
            assertTrue(System.nanoTime() - start < 450_000_000L, out);
            assertTrue(out.contains("§cConnection failed: Invalid token") && out.contains("§aConnecting to host..."), out);
            // Half a second later the screen is laid out anew, not over its old widgets
            assertEquals(1, count(game.run("wait 700", "screen"), "Connect (Paste)"));
            out = game.run("click Reload Config", "screen");
            assertTrue(out.contains("§a✓ Configuration reloaded") && out.contains("§aConfig reloaded"), out);
            assertTrue(game.run("click Close", "screen").contains("screen: none"));
        }
    }

    @Test
    void managementButtonsOpenTheOtherScreens() throws Exception {
        // Closed local ports make the diagnostics finish at once
        try (Game game = launch("{\"advertisedHost\":\"127.0.0.1\",\"stunServers\":[\"127.0.0.1:9\"],"
                + "\"internetCheckHost\":\"127.0.0.1:9\",\"upnpDiscoveryAddress\":\"127.0.0.1:9\"}")) {
            // Each button is reached by key U from the game view and then left with esc.
            game.run("join");
            String[][] buttons = {{"Status Screen", "Tunnel Status"},
                {"Advanced Screen", "Advanced Tunnel Status"}, {"Run Diagnostics", "Network Diagnostics"}};
            for (String[] button : buttons) {
                String out = game.run("key U", "click " + button[0], "screen");
                // The trailing newline makes the match cover the whole screen name.
                assertTrue(out.contains("screen: " + button[1] + "\n"), out);
                game.run("esc");
            }
        }
    }
}
