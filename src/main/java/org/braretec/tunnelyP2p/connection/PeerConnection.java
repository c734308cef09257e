package org.braretec.tunnelyP2p.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One tunnel connection piped both ways to a local socket (the Minecraft server on the host,
 * the game on the client), counting the bytes each way. Either side closing ends both.
 */
public class PeerConnection {
    private final String peerName;
    private final Socket tunnel;
    private final Socket local;
    private final AtomicLong bytesSent;
    private final AtomicLong bytesReceived;
    private final AtomicInteger openPipes = new AtomicInteger(2);

    /** The counters may be shared, so that a client sums all its connections in one place. */
    public PeerConnection(String peerName, Socket tunnel, Socket local, AtomicLong bytesSent, AtomicLong bytesReceived) {
        this.peerName = peerName;
        this.tunnel = tunnel;
        this.local = local;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    /** Starts the two pipes; onClose runs once when the connection ends. */
    public void start(Runnable onClose) {
        pipe(local, tunnel, bytesSent, onClose);
        pipe(tunnel, local, bytesReceived, onClose);
    }

    private void pipe(Socket from, Socket to, AtomicLong counter, Runnable onClose) {
        TunnelServer.daemon(() -> {
            byte[] buffer = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    counter.addAndGet(n); // Counted first, so the count is there when the answer is
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                // A closed socket ends the pipe quietly
            }
            close();
            if (openPipes.decrementAndGet() == 0) onClose.run();
        }, "Tunnely-pipe-" + peerName);
    }

    /** Closes both sockets, which ends both pipes. */
    public void close() {
        closeQuietly(tunnel);
        closeQuietly(local);
    }

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }

    public String getPeerName() {
        return peerName;
    }

    /** Bytes sent into the tunnel (host: to the peer; client: to the host). */
    public long getBytesSent() {
        return bytesSent.get();
    }

    /** Bytes received from the tunnel (host: from the peer; client: from the host). */
    public long getBytesReceived() {
        return bytesReceived.get();
    }
}
