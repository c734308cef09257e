package org.braretec.tunnelyP2p.connection;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The host session: listens for tunnel connections, checks each handshake line
 * ("JOIN|CHECK sessionId uuid name", answered "OK" or "ERR reason") and pipes accepted
 * connections to the Minecraft server. Closes itself at expiry.
 */
public class TunnelServer {
    private final ServerSocket listener;
    private final String minecraftHost;
    private final int minecraftPort;
    private final int maxPeers;
    private final String sessionId;
    private final long expiresAt; // epoch seconds
    private final String connectionToken;
    private final List<PeerConnection> peers = new CopyOnWriteArrayList<>();
    private final Timer expiry = new Timer("Tunnely-expiry", true);

    public TunnelServer(int bindPort, String minecraftHost, int minecraftPort, int maxPeers,
                        String sessionId, long expiresAt, String connectionToken) throws IOException {
        this.listener = new ServerSocket(bindPort);
        this.minecraftHost = minecraftHost;
        this.minecraftPort = minecraftPort;
        this.maxPeers = maxPeers;
        this.sessionId = sessionId;
        this.expiresAt = expiresAt;
        this.connectionToken = connectionToken;
        expiry.schedule(new TimerTask() {
            @Override
            public void run() {
                close();
            }
        }, getSecondsRemaining() * 1000);
        serve(listener, this::handle, "Tunnely-host");
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(5000); // A silent connection must not hold its thread
            String[] parts = readLine(socket.getInputStream()).split(" ", 4);
            synchronized (peers) {
                String error = refusal(parts);
                // A JOIN needs the Minecraft server reachable before its OK; a CHECK only the answer
                Socket target = error == null && parts[0].equals("JOIN") ? new Socket(minecraftHost, minecraftPort) : null;
                writeLine(socket, error == null ? "OK" : "ERR " + error);
                if (target == null) {
                    socket.close();
                    return;
                }
                socket.setSoTimeout(0);
                PeerConnection peer = new PeerConnection(parts[3], socket, target, new AtomicLong(), new AtomicLong());
                peers.add(peer);
                peer.start(() -> peers.remove(peer));
            }
        } catch (IOException e) {
            PeerConnection.closeQuietly(socket);
        }
    }

    // Why the host turns a handshake away, or null when it is accepted
    private String refusal(String[] parts) {
        if (parts.length < 4 || !sessionId.equals(parts[1])) return "Invalid session";
        if (isClosed()) return "Session ended"; // close() ran while this handshake was read
        if (getSecondsRemaining() <= 0) return "Session expired";
        if (peers.size() >= maxPeers) return "Session full (" + peers.size() + "/" + maxPeers + ")";
        return null;
    }

    /** Ends the session: the listener, the expiry timer and every peer. */
    public void close() {
        expiry.cancel();
        synchronized (peers) {
            PeerConnection.closeQuietly(listener);
            peers.forEach(PeerConnection::close);
        }
    }

    public boolean isClosed() {
        return listener.isClosed();
    }

    public List<PeerConnection> getPeers() {
        return List.copyOf(peers);
    }

    public String getConnectionToken() {
        return connectionToken;
    }

    public int getBindPort() {
        return listener.getLocalPort();
    }

    public String getMinecraftHost() {
        return minecraftHost;
    }

    public int getMinecraftPort() {
        return minecraftPort;
    }

    public int getMaxPeers() {
        return maxPeers;
    }

    public long getSecondsRemaining() {
        return Math.max(0, expiresAt - System.currentTimeMillis() / 1000);
    }

    /** Reads one handshake line byte by byte, so no tunnel data after it is consumed. */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1 || line.size() > 512) throw new EOFException("Handshake interrupted");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public static void writeLine(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Accepts connections on a daemon thread until the listener closes; each is handled on its own. */
    public static void serve(ServerSocket listener, Consumer<Socket> handler, String name) {
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> handler.accept(socket), name);
                } catch (IOException ignored) {
                    // Listener closed: the session is over
                }
            }
        }, name);
    }

    public static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
