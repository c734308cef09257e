/*
 * Launches a full client in a separate JVM through Game and checks what it prints. It covers
 * whether key U opens the management screen only when no screen is up, and whether /tunnel and
 * /tunnel help print the same command list. It also checks how /tunnelclient paste handles an
 * empty clipboard and a non-token one. The last test calls PlatformMethods in this JVM and expects
 * the fabric target.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import architectury_inject_tunnelyp2p_common_95d1f5495ce94d8687c0f2cc05c91dcb_ab1685c70a699b9249b0b8cfbffa22a43982622b34eaedaa0808c6b942f3be22tunnelyp2pcommon11SNAPSHOTdevjar.PlatformMethods;

/** The key, the chat help and the client-side paste command, as the launcher joins them. */
class ClientTest {
    @TempDir
    Path dir;

    @Test
    void keyUOpensTheManagementScreenOnlyWhileNoScreenIsOpen() throws Exception {
        try (Game game = new Game(dir, "Alice")) {
            String out = game.run("join", "key U", "screen");
            assertTrue(out.contains("pressed key.tunnelyp2p.open_management"), out);
            assertTrue(out.contains("screen: Tunnely Management"), out);

            // With the status screen already opened by /tunnel gui, key U must leave it in place,
            // so the reported screen is still Tunnel Status.
            out = game.run("/tunnel gui", "key U", "screen");
            assertTrue(out.contains("screen: Tunnel Status"), out);
        }
    }

    @Test
    void helpAndBareTunnelListTheCommands() throws Exception {
        try (Game game = new Game(dir, "Alice")) {
            game.run("join");
            // Both spellings must print the same listing; each is checked for the heading, the
            // create usage with its optional arguments, and the config reset entry.
            for (String command : new String[] {"/tunnel", "/tunnel help"}) {
                String out = game.run(command);
                assertTrue(out.contains("Tunnely P2P - Commands"), out);
                assertTrue(out.contains("/tunnel create §8[maxPeers] [ttl] [mcPort]"), out);
                assertTrue(out.contains("/tunnel config reset"), out);
            }
        }
    }

    @Test
    void tunnelclientPasteSendsTheClipboardAsConnectOrSaysItIsEmpty() throws Exception {
        try (Game game = new Game(dir, "Alice")) {
            // With nothing on the clipboard only the error appears and no connect attempt is made.
            String out = game.run("join", "/tunnelclient paste");
            assertTrue(out.contains("§cClipboard empty or unavailable"), out);
            assertFalse(out.contains("Connecting to host"), out);

            // The server's connect command runs: it gets as far as reading the token
            out = game.run("clipboard   not-a-token  ", "/tunnelclient paste");
            assertTrue(out.contains("§eConnecting to host..."), out);
            assertTrue(out.contains("§cConnection failed: "), out);
        }
    }

    @Test
    void theCurrentTargetIsFabric() {
        assertEquals("fabric", PlatformMethods.getCurrentTarget());
    }
}
