/*
 * Builds a one-shot network report by running probes in sequence: an interface scan, STUN binding
 * requests over UDP, TCP reachability over IPv4 and IPv6, an SSDP search, then local port binds.
 * Each probe catches its own failures and leaves its fields at their defaults. STUN results then
 * decide behindNAT and the NAT type, and getRecommendation turns the finished fields into one
 * advice line.
 */
package org.braretec.tunnelyP2p.diagnostics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Network report for /tunnel diagnostics and the diagnostics screen. Every fact comes from a live
 * probe with a short timeout, aimed at the addresses in TunnelConfig.
 */
public class NetworkDiagnostics {
    /**
     * The same limit serves as the STUN answer window, the SSDP wait, and each TCP connect, with
     * DNS lookups not counted.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * The STUN magic cookie; its upper 16 bits 0x2112 also XOR the mapped port.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * Random transaction ids let each reply be matched to the request that asked for it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum NatType {
        NONE("Open (no NAT)"),
        CONE("Cone NAT (stable mapping)"),
        SYMMETRIC("Symmetric NAT (mapping varies)"),
        UNKNOWN("Unknown");

        private final String description;

        NatType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** The facts found by one run; stunMappings holds "ip:port" strings in the order they answered. */
    public static class DiagnosticReport {
        public String localIP, publicIP, localIPv6, publicIPv6;
        public boolean hasPublicIPv6, hasInternet, hasIPv6Internet, behindNAT;
        public boolean stunOk, stunPortPreserving, stunMappingVaries, upnpAvailable, firewallDetected;
        public NatType natType = NatType.UNKNOWN;
        public String natReason, mappedPublicIP;
        public int mappedPublicPort, stunSuccessful, stunTotal;
        public double stunReliability;
        public List<String> stunMappings = new ArrayList<>();
        public List<Integer> availablePorts = new ArrayList<>();

        /**
         * Checks run in order and the first match wins, so a detected firewall outranks a public
         * IPv6 address.
         */
        public String getRecommendation() {
            if (!hasInternet && !hasIPv6Internet) return "No internet connection: check your network before hosting or joining.";
            if (firewallDetected) return "UDP seems blocked (no STUN reply): allow the game through your firewall or forward port 25566.";
            if (hasPublicIPv6 && hasIPv6Internet) return "Public IPv6 available: peers with IPv6 can reach you directly.";
            if (!behindNAT) return "Direct connection: peers can reach you without port forwarding.";
            if (natType == NatType.SYMMETRIC) return "Symmetric NAT: direct P2P is unlikely; forward port 25566" + (upnpAvailable ? " or let UPnP open it." : ".");
            if (natType == NatType.CONE) return "Cone NAT: P2P should work.";
            return upnpAvailable ? "Behind NAT: UPnP can open port 25566." : "Behind NAT: forward port 25566 if peers cannot connect.";
        }
    }

    public static DiagnosticReport runDiagnostics() {
        TunnelConfig config = TunnelConfig.getInstance();
        DiagnosticReport r = new DiagnosticReport();
        readInterfaces(r);
        probeStun(r, config.stunServers);
        r.hasInternet = canConnect(config.internetCheckHost, Inet4Address.class);
        r.hasIPv6Internet = canConnect(config.internetCheckHost, Inet6Address.class);
        r.upnpAvailable = probeUpnp(config.upnpDiscoveryAddress);
        // A firewall is assumed when IPv4 TCP reaches the internet and STUN servers are
        // configured, yet none answered.
        r.firewallDetected = r.hasInternet && r.stunTotal > 0 && !r.stunOk;

        if (r.stunOk) {
            // Compares the first STUN mapping with the first local IPv4; a null localIP never
            // matches, so NAT is reported.
            r.behindNAT = !r.mappedPublicIP.equals(r.localIP);
            if (!r.behindNAT) {
                r.natType = NatType.NONE;
                r.natReason = "STUN sees the local address unchanged";
            } else if (r.stunMappingVaries) {
                r.natType = NatType.SYMMETRIC;
                r.natReason = "STUN servers saw different mappings";
            } else if (r.stunSuccessful > 1) {
                r.natType = NatType.CONE;
                r.natReason = r.stunSuccessful + " STUN servers saw the same mapping" + (r.stunPortPreserving ? ", port kept" : "");
            } else {
                r.natReason = "Only one STUN server answered, so the mapping could not be compared";
            }
        } else {
            // Without a STUN answer a direct connection can't be shown, so a NAT is assumed
            r.behindNAT = true;
            r.natReason = "No STUN server answered";
        }

        // Tries eleven ports, 25565 through 25575, then 25999 on its own.
        for (int port = 25565; port <= 25575; port++) {
            if (canBind(port)) r.availablePorts.add(port);
        }
        if (canBind(25999)) r.availablePorts.add(25999);
        return r;
    }

    /** Fills localIP and the local and public IPv6 fields. */
    private static void readInterfaces(DiagnosticReport r) {
        InetAddress local4 = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        // Keeps the first IPv4 of the first up, non-loopback interface.
                        if (local4 == null) local4 = a;
                    } else if (!a.isLinkLocalAddress()) {
                        // Drops an IPv6 scope suffix such as "%eth0".
                        String ip = a.getHostAddress().replaceFirst("%.*", "");
                        if (r.localIPv6 == null) r.localIPv6 = ip;
                        // fc00::/7 is unique-local, fec0::/10 the old site-local: neither is public
                        if (r.publicIPv6 == null && (a.getAddress()[0] & 0xfe) != 0xfc && !a.isSiteLocalAddress()) r.publicIPv6 = ip;
                    }
                }
            }
        } catch (IOException ignored) {
            // No interface list: the addresses stay unknown
        }
        r.localIP = local4 != null ? local4.getHostAddress() : null;
        r.hasPublicIPv6 = r.publicIPv6 != null;
    }

    /** One socket asks every server at once, then collects answers until a shared deadline. */
    private static void probeStun(DiagnosticReport r, List<String> servers) {
        // Counts every configured entry, including unresolvable ones, so with 2 entries and 1
        // answer the reliability is 0.5.
        r.stunTotal = servers.size();
        List<InetSocketAddress> answers = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            Set<String> pending = new HashSet<>();
            for (String server : servers) {
                try {
                    InetSocketAddress target = resolve(server, Inet4Address.class);
                    if (target == null) continue;
                    byte[] txId = new byte[12];
                    RANDOM.nextBytes(txId);
                    // Binding request: type 0x0001, no attributes, magic cookie, transaction id
                    byte[] request = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0)
                            .putInt(MAGIC_COOKIE).put(txId).array();
                    socket.send(new DatagramPacket(request, request.length, target));
                    // ISO-8859-1 maps each byte to exactly one char, so the string is an exact key
                    // for the id.
                    pending.add(new String(txId, StandardCharsets.ISO_8859_1));
                } catch (Exception ignored) {
                    // An unusable entry counts as a server that did not answer
                }
            }
            // All servers share one window, so the total wait stays about TIMEOUT_MS however many
            // entries there are.
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buf = new byte[1024];
            while (!pending.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                // With 400 ms already spent, the next receive waits at most 600 ms.
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Header bytes 8 to 19 hold the transaction id; short packets, unknown ids and
                // repeated replies, whose id has already been removed, are skipped.
                if (packet.getLength() < 20 || !pending.remove(new String(buf, 8, 12, StandardCharsets.ISO_8859_1))) continue;
                InetSocketAddress mapped = parseMapping(buf, packet.getLength());
                if (mapped != null) answers.add(mapped);
            }
            for (InetSocketAddress a : answers) r.stunMappings.add(a.getAddress().getHostAddress() + ":" + a.getPort());
            if (!answers.isEmpty()) {
                r.stunOk = true;
                // The first answer that arrived is taken as the public address.
                r.mappedPublicIP = r.publicIP = answers.get(0).getAddress().getHostAddress();
                r.mappedPublicPort = answers.get(0).getPort();
                // True when the NAT kept the local UDP port for its mapping.
                r.stunPortPreserving = r.mappedPublicPort == socket.getLocalPort();
                r.stunMappingVaries = new HashSet<>(r.stunMappings).size() > 1;
            }
        } catch (IOException ignored) {
            // No UDP socket at all: STUN stays failed
        }
        // Set outside the try, so a failed socket still leaves the count at 0.
        r.stunSuccessful = answers.size();
        // Guards against dividing by zero when no servers are configured.
        r.stunReliability = r.stunTotal == 0 ? 0 : (double) r.stunSuccessful / r.stunTotal;
    }

    /** Reads XOR-MAPPED-ADDRESS from a Binding success response, else MAPPED-ADDRESS. */
    private static InetSocketAddress parseMapping(byte[] m, int len) throws IOException {
        // The first two bytes must be 0x0101, the Binding success response type.
        if (m[0] != 0x01 || m[1] != 0x01) return null;
        InetSocketAddress plain = null;
        // Attributes start after the 20-byte header, and each one begins with a 4-byte type and
        // length.
        for (int i = 20; i + 4 <= len; ) {
            int type = u16(m, i), attrLen = u16(m, i + 2), v = i + 4;
            // A truncated attribute ends parsing.
            if (v + attrLen > len) break;
            if (type == 0x0020 || type == 0x0001) {
                boolean xor = type == 0x0020;
                // A family byte of 0x02 means IPv6 and 16 address bytes; any other value is read
                // as 4.
                byte[] addr = new byte[m[v + 1] == 0x02 ? 16 : 4];
                if (attrLen < 4 + addr.length) return null;
                // The XOR key is the cookie, followed by the transaction id for IPv6
                for (int k = 0; k < addr.length; k++) addr[k] = (byte) (m[v + 4 + k] ^ (xor ? m[4 + k] : 0));
                InetSocketAddress a = new InetSocketAddress(InetAddress.getByAddress(addr), u16(m, v + 2) ^ (xor ? 0x2112 : 0));
                // An XOR address returns at once; a plain one is kept only in case no XOR
                // attribute follows.
                if (xor) return a;
                plain = a;
            }
            // Values are padded to 4 bytes, so an attrLen of 5 moves 8 bytes past the value start.
            i = v + ((attrLen + 3) & ~3);
        }
        return plain;
    }

    private static int u16(byte[] b, int i) {
        // Big-endian unsigned 16-bit read.
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    /** SSDP search for an internet gateway: any reply within the timeout means UPnP answers. */
    private static boolean probeUpnp(String hostPort) {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress target = resolve(hostPort, InetAddress.class);
            // MX 1 asks devices to reply within one second, in step with the receive timeout.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + hostPort + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(search, search.length, target));
            socket.setSoTimeout(TIMEOUT_MS);
            // The reply's content is not checked; any datagram counts as UPnP being available.
            socket.receive(new DatagramPacket(new byte[1024], 1024));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean canConnect(String hostPort, Class<? extends InetAddress> family) {
        try (Socket socket = new Socket()) {
            InetSocketAddress target = resolve(hostPort, family);
            // No address of the requested family means that family is reported unreachable.
            if (target == null) return false;
            socket.connect(target, TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean canBind(int port) {
        try {
            // Binds on all interfaces and releases the port at once, so a true result does not
            // reserve it.
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The first address of the wanted family for a "host:port" entry, or null if none. */
    private static InetSocketAddress resolve(String hostPort, Class<? extends InetAddress> family) throws IOException {
        // Splits at the last colon, so "host:3478" gives host "host" and port 3478.
        int colon = hostPort.lastIndexOf(':');
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        for (InetAddress a : InetAddress.getAllByName(hostPort.substring(0, colon))) {
            if (family.isInstance(a)) return new InetSocketAddress(a, port);
        }
        return null;
    }
}
