package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's IntegratedServer. Opening to LAN listens on the port and echoes every
 * byte back, as a plain stand-in for the game's own server.
 */
public class class_1132 extends MinecraftServer {
    private volatile int lanPort = -1;

    public class_1132(class_2170 commandManager) {
        super(commandManager);
    }

    @Override
    public boolean method_3816() {
        return false;
    }

    @Override
    public int method_3756() {
        return lanPort;
    }

    public boolean isPublished() {
        return lanPort > 0;
    }

    public int getPort() {
        return lanPort;
    }

    /**
     * The game mode and cheats arguments are ignored here, while the game applies both to the
     * opened world.
     */
    public boolean publishServer(class_1934 gameMode, boolean cheats, int port) {
        try {
            ServerSocket listener = new ServerSocket(port);
            lanPort = listener.getLocalPort();
            daemon(() -> {
                while (true) {
                    Socket socket = listener.accept();
                    daemon(() -> echo(socket));
                }
            });
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void echo(Socket socket) throws IOException {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            in.transferTo(out);
        }
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // The peer went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
