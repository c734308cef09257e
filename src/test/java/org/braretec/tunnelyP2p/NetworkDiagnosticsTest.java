/*
 * Checks NetworkDiagnostics against real local services started once for the class. Two coturn
 * processes act as STUN servers, a TCP ServerSocket answers the internet check, and a UDP socket
 * replies to any packet as the UPnP gateway while recording the last request in search. Each test
 * writes a settings file naming these ports, or a port nothing listens on. It then either calls
 * runDiagnostics in this JVM after pointing Platform at the temp folder, or launches a client
 * through Game and reads the printed report and diagnostics screen. The services are shared by
 * every test and are only shut down in stop.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.architectury.platform.Platform;
import org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics;
import org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics.DiagnosticReport;

/** The network report against two local coturn STUN servers, in-process and through the launcher. */
class NetworkDiagnosticsTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final List<Process> coturns = new ArrayList<>();
    /**
     * closed is a port freePort handed back with its socket already shut, used wherever a check
     * must find nothing listening.
     */
    private static int stun1, stun2, closed;
    // Stand-ins for the internet check (TCP) and the UPnP gateway (UDP, answers any packet)
    private static ServerSocket internet;
    private static DatagramSocket gateway;
    /**
     * Written by the responder thread and read by the test thread, hence volatile.
     */
    private static volatile String search = "";

    /**
     * Static so the class-wide servers can keep their database and pid files in it for all tests.
     */
    @TempDir
    static Path stunDir;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        stun1 = freePort();
        stun2 = freePort();
        closed = freePort();
        for (int port : new int[] {stun1, stun2}) {
            coturns.add(new ProcessBuilder("turnserver", "-n", "-S", "--no-cli", "--listening-ip=127.0.0.1",
                    "--listening-port=" + port, "--no-tls", "--no-dtls", "--log-file=stdout",
                    "--db=" + stunDir.resolve(port + ".db"), "--pidfile=" + stunDir.resolve(port + ".pid"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        }
        // Both servers must answer before any test asks them for a mapping.
        for (int port : new int[] {stun1, stun2}) awaitStun(port);
        // Port 0 lets the system pick; the socket never accepts, but a connect still succeeds
        // while it waits in the backlog of 50.
        internet = new ServerSocket(0, 50, LOOPBACK);
        gateway = new DatagramSocket(0, LOOPBACK);
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    gateway.receive(p);
                    // The buffer is reused, so only the latest packet is kept, cut to its received
                    // length and at most 1024 bytes.
                    search = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                    // Replies to whatever address sent the packet, so any probe gets an answer.
                    gateway.send(new DatagramPacket(new byte[] {'o', 'k'}, 2, p.getSocketAddress()));
                }
            } catch (IOException ignored) {
                // Closed by stop()
            }
        });
        responder.setDaemon(true);
        responder.start();
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process p : coturns) {
            // Each process is destroyed and awaited so its port is free again after the class.
            p.destroy();
            p.waitFor();
        }
        if (internet != null) internet.close();
        if (gateway != null) gateway.close();
    }

    private static int freePort() throws IOException {
        // Binding to port 0 yields a free port; the socket is closed on return, so the port is
        // free but not reserved.
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    // coturn is ready once it answers a Binding request
    private static void awaitStun(int port) throws Exception {
        // The same request bytes are sent on every attempt; any reply at all counts as ready.
        byte[] request = {0, 1, 0, 0, 0x21, 0x12, (byte) 0xA4, 0x42, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            s.setSoTimeout(200);
            // Each attempt waits 200 ms for a reply, for up to 10 seconds in all, so about 50
            // tries.
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
                s.send(new DatagramPacket(request, request.length, LOOPBACK, port));
                try {
                    s.receive(new DatagramPacket(new byte[512], 512));
                    return;
                } catch (SocketTimeoutException notYet) {
                }
            }
        }
        // Reached only when no reply came within the 10 seconds.
        throw new IllegalStateException("no turnserver on " + port);
    }

    private static String settings(int internetPort, int upnpPort, int... stunPorts) {
        StringBuilder stun = new StringBuilder();
        for (int port : stunPorts) stun.append(stun.length() > 0 ? ", " : "").append("\"127.0.0.1:" + port + "\"");
        return "{\"stunServers\": [" + stun + "], \"internetCheckHost\": \"127.0.0.1:" + internetPort
            + "\", \"upnpDiscoveryAddress\": \"127.0.0.1:" + upnpPort + "\"}";
    }

    private DiagnosticReport report(int internetPort, int upnpPort, int... stunPorts) throws IOException {
        // Pointing Platform at the temp folder makes runDiagnostics in this JVM read the settings
        // file just written there.
        Platform.setGameFolder(dir);
        Game.config(dir, settings(internetPort, upnpPort, stunPorts));
        return NetworkDiagnostics.runDiagnostics();
    }

    private Game launch() throws IOException {
        Game.config(dir, settings(internet.getLocalPort(), gateway.getLocalPort(), stun1, stun2));
        return new Game(dir, "Alice");
    }

    @Test
    void twoServersSeeOneMappingWithThePortKeptAndTheLocalServicesAnswer() throws Exception {
        DiagnosticReport r;
        search = "";
        // Holding 25570 open during the report makes the port scan see it taken while 25569 stays
        // free; it is released before the assertions.
        try (ServerSocket held = new ServerSocket(25570)) {
            r = report(internet.getLocalPort(), gateway.getLocalPort(), stun1, stun2);
        }
        // Reliability is successful over total: 2 of 2 gives 1.0 here, and 1 of 2 gives 0.5 in the
        // next test.
        assertTrue(r.stunOk && r.stunSuccessful == 2 && r.stunTotal == 2);
        assertEquals(1.0, r.stunReliability);
        assertEquals("127.0.0.1", r.mappedPublicIP);
        // Both servers report the same address and port, which is why the mapping does not vary
        // and the type is CONE.
        assertEquals(List.of("127.0.0.1:" + r.mappedPublicPort, "127.0.0.1:" + r.mappedPublicPort), r.stunMappings);
        // Loopback keeps the socket's own port
        assertTrue(r.stunPortPreserving);
        assertFalse(r.stunMappingVaries);
        assertEquals(NetworkDiagnostics.NatType.CONE, r.natType);
        assertTrue(r.hasInternet && r.upnpAvailable && !r.firewallDetected);
        // search holds the last packet the gateway socket received, here the discovery request.
        assertTrue(search.contains("M-SEARCH") && search.contains("InternetGatewayDevice"), search);
        assertFalse(r.availablePorts.contains(25570), r.availablePorts.toString());
        assertTrue(r.availablePorts.contains(25569), r.availablePorts.toString());
    }

    @Test
    void oneServerDownHalvesReachabilityAndClosedPortsMeanNoInternetNorUpnp() throws Exception {
        // One unused port serves as the internet host, the gateway and the second STUN server.
        DiagnosticReport r = report(closed, closed, stun1, closed);
        assertTrue(r.stunOk && r.stunSuccessful == 1 && r.stunTotal == 2);
        assertEquals(0.5, r.stunReliability);
        assertFalse(r.hasInternet || r.upnpAvailable);
    }

    @Test
    void noStunAnswerAssumesANatAndBlamesUdpWhenTcpWorks() throws Exception {
        // Both STUN ports are dead while TCP to the internet port works, so blame falls on UDP.
        DiagnosticReport r = report(internet.getLocalPort(), gateway.getLocalPort(), closed, closed);
        assertFalse(r.stunOk);
        assertTrue(r.behindNAT && r.firewallDetected);
        assertTrue(r.getRecommendation().startsWith("UDP seems blocked"), r.getRecommendation());
    }

    @Test
    void tunnelDiagnosticsPrintsTheReport() throws Exception {
        try (Game game = launch()) {
            String out = game.run("join", "/tunnel diagnostics");
            assertTrue(out.contains("§b§l═══ Network Diagnostics ═══"), out);
            assertTrue(out.contains("§8• STUN mapping: §7127.0.0.1:"), out);
            assertTrue(out.contains("§8• STUN reachability: §72/2 (100%)"), out);
            assertTrue(out.contains("§8• STUN mappings: §7127.0.0.1:"), out);
            // The recommendation heading and its text are printed on two separate lines.
            assertTrue(out.contains("§6Recommendation:\n§7Cone NAT: P2P should work."), out);
        }
    }

    private static int ipInformationY(String out) {
        // Takes y from a drawn line such as "text 12,35: §e§lIP Info", giving 35; the minus sign
        // allows rows scrolled above the view.
        Matcher m = Pattern.compile("text \\d+,(-?\\d+): §e§lIP Info").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void theScreenLoadsScrollsRefreshesAndClosesToTheManagementScreensParent() throws Exception {
        try (Game game = launch()) {
            String out = game.run("join", "key U", "click Run Diagnostics", "screen");
            assertTrue(out.contains("screen: Network Diagnostics") && out.contains("§eRunning diagnostics..."), out);
            out = game.run("wait 1000", "screen");
            assertTrue(out.contains("§7STUN Mapping:") && out.contains("§f2/2 (100%)"), out);
            // The report is taller than the 160 px view, so wheel and keys move it 15 px a step
            assertEquals(35, ipInformationY(out));
            out = game.run("scroll -1", "screen");
            assertEquals(20, ipInformationY(out));
            assertTrue(out.contains("§7▲ Scroll up for more"), out);
            assertEquals(5, ipInformationY(game.run("press DOWN", "screen")));
            assertEquals(35, ipInformationY(game.run("press HOME", "screen")));

            // Refresh is clicked while scrolled down, and after the reload the row is at 35 again,
            // so the scroll is reset.
            out = game.run("press DOWN", "click Refresh", "screen");
            assertTrue(out.contains("§eRunning diagnostics..."), out);
            out = game.run("wait 1000", "screen");
            assertTrue(out.contains("§7STUN Mapping:"), out);
            assertEquals(35, ipInformationY(out));
            // Close leaves no screen, since the management screen it returns through was opened
            // with none open.
            assertTrue(game.run("click Close", "screen").contains("screen: none"));
        }
    }
}
