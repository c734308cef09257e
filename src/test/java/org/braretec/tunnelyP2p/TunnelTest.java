package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import org.braretec.tunnelyP2p.commands.TunnelCommands;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A host and a client launcher joined through /tunnel create and /tunnel connect, on this machine. */
class TunnelTest {
    /**
     * Matches the copy action in chat; the token alphabet is letters, digits, "_" and "-", the
     * same alphabet session decodes with the URL Base64 decoder.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[click copy_to_clipboard: ([A-Za-z0-9_-]+)]");

    @TempDir
    Path dir;

    // Each launcher gets its own game directory; the host's token must name this machine
    private Game launch(String name) throws IOException {
        Path gameDir = dir.resolve(name);
        Game.config(gameDir, "{\"advertisedHost\": \"127.0.0.1\"}");
        return new Game(gameDir, name);
    }

    private static String token(String out) {
        Matcher token = TOKEN.matcher(out);
        assertTrue(token.find(), out);
        return token.group(1);
    }

    private static Socket open(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A 5-second read timeout makes a missing reply fail the test rather than hang it.
        socket.setSoTimeout(5000);
        return socket;
    }

    // Sends one line and reads the one line that comes back
    private static String ask(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // A new reader per call is enough because each exchange is exactly one line.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    void bytesGoThroughTheTunnelStatusCountsThemAndStopEndsBothSides() throws Exception {
        try (Game host = launch("Alice"); Game client = launch("Bob")) {
            String out = host.run("join", "/tunnel create 2 600");
            assertTrue(out.contains("§a§l✓ Tunnel Created!") && out.contains("§7Listening on port: §f25566"), out);
            out = client.run("join", "/tunnel connect " + token(out));
            // The client's local proxy is expected on port 25999 and the host on 25566.
            assertTrue(out.contains("§a§l✓ Connected!") && out.contains("§7Add server: §f127.0.0.1:25999"), out);

            try (Socket game = open(25999)) {
                // The host's LAN stand-in echoes: 13 bytes each way
                assertEquals("hello tunnel", ask(game, "hello tunnel"));
                out = host.run("/tunnel status");
                assertTrue(out.contains("§7Mode: §aHost") && out.contains("§7Connected Peers: §f1"), out);
                assertTrue(out.contains("  §fBob §7(↑ 13B ↓ 13B)"), out);
                out = client.run("/tunnel status");
                assertTrue(out.contains("§7Mode: §aClient"), out);
                assertTrue(out.contains("§7Connected to: §f127.0.0.1:25566"), out);
                assertTrue(out.contains("§7Local proxy: §flocalhost:25999"), out);
                assertTrue(out.contains("§7Data sent: §f13B") && out.contains("§7Data received: §f13B"), out);

                // The host stopping ends the game's connection on the client side too
                assertTrue(host.run("/tunnel stop").contains("§a✓ Tunnel session stopped."));
                // A read of -1 means the proxy closed the game connection.
                assertEquals(-1, game.getInputStream().read());
            }
            assertTrue(host.run("/tunnel status").contains("§7Mode: §cInactive"));
            // After stop nothing listens on the host port, so a connect is refused.
            assertThrows(ConnectException.class, () -> open(25566).close());

            assertTrue(client.run("/tunnel stop").contains("§a✓ Tunnel session stopped."));
            assertTrue(client.run("/tunnel status").contains("§7Mode: §cInactive"));
            assertThrows(ConnectException.class, () -> open(25999).close());
        }
    }

    @Test
    void tokenAndInviteGiveTheSessionsTokenAndNeedASession() throws Exception {
        try (Game host = launch("Alice")) {
            String out = host.run("join", "/tunnel token", "/tunnel invite");
            // The limit of -1 makes the split count every match: one error from token and one from
            // invite gives 2.
            assertEquals(2, out.split("§cNo active tunnel. Use /tunnel create first.", -1).length - 1, out);

            String created = token(host.run("/tunnel create 2 600"));
            out = host.run("/tunnel token");
            assertTrue(out.contains("§a§lConnection Token:"), out);
            assertEquals(created, token(out));
            // invite puts the same token on the clipboard that create printed.
            out = host.run("/tunnel invite", "clipboard");
            assertTrue(out.contains("§a✓ Token copied to clipboard!"), out);
            assertTrue(out.contains("clipboard: " + created + "\n"), out);
            host.run("/tunnel stop");
        }
    }

    @Test
    void connectPasteTakesTheTokenFromTheClipboard() throws Exception {
        try (Game host = launch("Alice"); Game client = launch("Bob")) {
            String token = token(host.run("join", "/tunnel create 2 600"));
            String out = client.run("join", "clipboard " + token, "/tunnel connect paste");
            assertTrue(out.contains("§eConnecting to host...") && out.contains("§a§l✓ Connected!"), out);
            try (Socket game = open(25999)) {
                assertEquals("pasted", ask(game, "pasted"));
            }
            assertTrue(client.run("/tunnel status").contains("§7Connected to: §f127.0.0.1:25566"));
            client.run("/tunnel stop");
            host.run("/tunnel stop");
        }
    }

    @Test
    void theClientAndTheHostRefuseWhatTheyCannotServe() throws Exception {
        try (Game host = launch("Alice"); Game client = launch("Bob")) {
            String token = token(host.run("join", "/tunnel create 1 600"));

            String out = client.run("join", "/tunnel connect garbage");
            assertTrue(out.contains("§cConnection failed: Invalid token"), out);
            // A hand-built token: URL Base64 of JSON with host, port, session and an expires of 1,
            // which the client rejects as expired.
            String expired = Base64.getUrlEncoder().encodeToString(
                "{\"host\":\"127.0.0.1\",\"port\":25566,\"session\":\"x\",\"expires\":1}".getBytes(StandardCharsets.UTF_8));
            out = client.run("/tunnel connect " + expired);
            assertTrue(out.contains("§cConnection failed: Token expired"), out);

            // The one place of the session is taken by a game connection held open
            assertTrue(client.run("/tunnel connect " + token).contains("§a§l✓ Connected!"));
            try (Socket game = open(25999)) {
                assertEquals("first", ask(game, "first"));
                try (Socket raw = open(25566)) {
                    // CHECK carries the real session id taken from the token; with max peers 1 and
                    // the game connection open, the host answers full.
                    assertEquals("ERR Session full (1/1)", ask(raw, "CHECK " + session(token) + " 0-0-0-0-0 Eve"));
                }
                try (Socket raw = open(25566)) {
                    // An unknown session id is rejected with its own error.
                    assertEquals("ERR Invalid session", ask(raw, "JOIN wrong-id 0-0-0-0-0 Eve"));
                }
            }
            client.run("/tunnel stop");
            host.run("/tunnel stop");
        }
    }

    @Test
    void aFriendInTheHostsWorldFindsNoTunnelCommand() {
        class_2170 commands = new class_2170();
        TunnelCommands.register(commands.method_9235());
        new class_310(427, 240).field_1724 = new class_746(null, UUID.randomUUID());
        class_2168 friend = new class_2168(new class_1132(commands), new class_3222(UUID.randomUUID(), "Eve"));
        // The tunnel command cannot be run from this source, so parsing fails with
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> commands.method_9235().execute("tunnel stop", friend));
    }

    private static String session(String token) {
        String json = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        // Pulls the session value out of the decoded JSON for the raw CHECK line.
        Matcher session = Pattern.compile("\"session\":\"([^\"]+)\"").matcher(json);
        assertTrue(session.find(), json);
        return session.group(1);
    }
}
