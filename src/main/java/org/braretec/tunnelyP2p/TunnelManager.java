/*
 * Runs one process-wide tunnel session, either as host or as client. Hosting builds a token, which
 * is URL-safe unpadded Base64 of JSON holding the advertised address, the bind port, a random
 * session id and an expiry in epoch seconds, and hands it to a TunnelServer that owns the listener
 * from then on. Joining decodes a token and sends a CHECK handshake so a refusal surfaces at once.
 * It then opens a loopback listener, and each game connection accepted there gets its own JOIN
 * tunnel connection, piped by a PeerConnection into shared byte totals. The mutating methods
 * synchronize on the singleton, while status readers only read the volatile fields.
 */
package org.braretec.tunnelyP2p;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.connection.TunnelServer;

/**
 * Runs the one tunnel session: hosting through a TunnelServer, or joining a host through a local
 * proxy port. A token is URL-safe Base64 of a small JSON object (host, port, session, expires).
 */
public class TunnelManager {
    /**
     * Created eagerly, so every caller shares the fields below.
     */
    private static final TunnelManager INSTANCE = new TunnelManager();
    private static final Gson GSON = new Gson();

    /**
     * Volatile because the status getters read it without taking the lock.
     */
    private volatile TunnelServer server;
    private volatile ServerSocket proxy;
    /**
     * Assigned before proxy in connectToHost, so a reader that sees the new proxy also sees this
     * token.
     */
    private volatile Token hostToken;
    /**
     * Client-side connections only; each one removes itself once both of its pipes have ended.
     */
    private final List<PeerConnection> clientConnections = new CopyOnWriteArrayList<>();
    // Client totals over all its tunnel connections
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();

    /**
     * Gson writes the component names as the JSON keys, so they form the token format.
     */
    private record Token(String host, int port, String session, long expires) {
        String address() {
            return host + ":" + port;
        }
    }

    /**
     * Inactive sessions leave every field at its default: false, null or 0.
     */
    public static class SessionStatus {
        public boolean active;
        public String mode;
        public int peerCount;
        public String hostName;
        public int localPort;
        public long bytesSent, bytesReceived;
    }

    public static TunnelManager getInstance() {
        return INSTANCE;
    }

    /**
     * Expiry is now plus the TTL in seconds, so a TTL of 3600 at epoch second 1,000,000 gives
     * 1,003,600. If the port cannot be bound, the TunnelServer constructor throws and the server
     * field keeps its old value.
     */
    public synchronized String createHostSession(int bindPort, String minecraftHost, int minecraftPort,
                                                 int maxPeers, long ttlSeconds) throws IOException {
        String sessionId = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + ttlSeconds;
        String json = GSON.toJson(new Token(advertisedHost(), bindPort, sessionId, expires));
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        server = new TunnelServer(bindPort, minecraftHost, minecraftPort, maxPeers, sessionId, expires, token);
        return token;
    }

    // The configured address, else the first site-local IPv4 of this machine
    private static String advertisedHost() throws IOException {
        String configured = TunnelConfig.getInstance().advertisedHost;
        if (configured != null && !configured.isBlank()) return configured.trim();
        // Loopback addresses are not site-local, so they never match here; interfaces are tried in
        // the order the OS lists them.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp()) continue;
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
            }
        }
        return "127.0.0.1";
    }

    public synchronized void connectToHost(String token, int localPort, UUID playerUuid, String playerName) throws Exception {
        Token host = readToken(token);
        if (host == null) throw new Exception("Invalid token");
        // An expiry equal to the current second already counts as expired.
        if (host.expires() <= System.currentTimeMillis() / 1000) throw new Exception("Token expired");
        // The player name goes last, so the host's split(" ", 4) keeps a name containing spaces
        // whole.
        String hello = host.session() + " " + playerUuid + " " + playerName;
        // The CHECK is refused before any local port is bound or state changed, and open throws
        // the host's reason as the exception message.
        open(host, "CHECK " + hello).close(); // Throws the host's reason when it refuses

        // Bound only to loopback, so only this machine can use the proxy; a port already in use
        // throws before the counters or fields change.
        ServerSocket listener = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
        bytesSent.set(0);
        bytesReceived.set(0);
        hostToken = host;
        proxy = listener;
        // serve returns at once, and the accept loop ends when stopAll closes this listener.
        TunnelServer.serve(listener, game -> carry(listener, game, host, hello), "Tunnely-client");
    }

    // Carries one game connection through its own tunnel connection
    private void carry(ServerSocket listener, Socket game, Token host, String hello) {
        Socket tunnel;
        try {
            tunnel = open(host, "JOIN " + hello);
        } catch (IOException e) {
            System.out.println("[Tunnely] Tunnel connection refused: " + e.getMessage());
            PeerConnection.closeQuietly(game);
            return;
        }
        PeerConnection connection = new PeerConnection(host.address(), tunnel, game, bytesSent, bytesReceived);
        clientConnections.add(connection);
        connection.start(() -> clientConnections.remove(connection));
        // The list's iterator works on a snapshot, so a connection added after stopAll iterated
        // would stay open; this check closes it, and its onClose then removes it.
        if (listener.isClosed()) connection.close(); // stopAll ran meanwhile
    }

    // Opens a tunnel connection and sends its handshake line; a refusal throws the host's reason
    private static Socket open(Token host, String line) throws IOException {
        Socket socket = new Socket();
        try {
            // Both the connect and the wait for the answer are limited to 5 s.
            socket.connect(new InetSocketAddress(host.host(), host.port()), 5000);
            socket.setSoTimeout(5000); // For the answer
            TunnelServer.writeLine(socket, line);
            String reply = TunnelServer.readLine(socket.getInputStream());
            // "ERR Session full (3/3)" becomes the message "Session full (3/3)"; any other reply
            // that is not OK is used whole.
            if (!reply.equals("OK")) throw new IOException(reply.replaceFirst("^ERR ", ""));
            // Cleared because piped game traffic may stay idle for any length of time.
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException e) {
            // Closing on every failure keeps a refused or timed-out socket from being left open.
            socket.close();
            throw e;
        }
    }

    private static Token readToken(String text) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
            Token token = GSON.fromJson(json, Token.class);
            // A token without expires parses with 0 and is then rejected as expired by
            // connectToHost.
            return token != null && token.host() != null && token.session() != null ? token : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Closing the proxy ends the client accept loop; hostToken is kept, but isConnected turns
     * false.
     */
    public synchronized void stopAll() {
        if (server != null) server.close();
        server = null;
        PeerConnection.closeQuietly(proxy);
        proxy = null;
        clientConnections.forEach(PeerConnection::close);
    }

    public boolean isHosting() {
        return getActiveServer() != null;
    }

    public boolean isConnected() {
        ServerSocket current = proxy;
        return current != null && !current.isClosed();
    }

    /** The host session, or null when not hosting (it also ends by itself at expiry). */
    public TunnelServer getActiveServer() {
        TunnelServer current = server;
        // The server closes itself at expiry through its timer, so a non-null field may still hold
        // a finished session.
        return current != null && !current.isClosed() ? current : null;
    }

    public List<PeerConnection> getConnectedPeers() {
        TunnelServer current = getActiveServer();
        return current != null ? current.getPeers() : List.of();
    }

    /**
     * Hosting wins when both roles are present, and each field is read once into a local so the
     * checks and the values agree.
     */
    public SessionStatus getStatus() {
        SessionStatus status = new SessionStatus();
        TunnelServer host = getActiveServer();
        ServerSocket listener = proxy;
        if (host != null) {
            status.active = true;
            status.mode = "host";
            status.peerCount = host.getPeers().size();
        } else if (listener != null && !listener.isClosed()) {
            status.active = true;
            status.mode = "client";
            status.hostName = hostToken.address();
            status.localPort = listener.getLocalPort();
            status.bytesSent = bytesSent.get();
            status.bytesReceived = bytesReceived.get();
        }
        return status;
    }
}
