/*
 * Registers the /tunnel command tree with Brigadier and implements each subcommand as a static
 * handler that reads state from the TunnelManager singleton and reports back through chat lines on
 * the command source. Hosting and joining exclude each other: create, connect and connect paste
 * each refuse while either a host session or a client connection is active, and stop calls stopAll
 * once either exists. Creating a host session first settles which local game port to forward to,
 * from an explicit argument, an automatic LAN opening found by reflection and polling, or a
 * default. It then hands that port to TunnelManager, which returns the token. The token is shown,
 * hidden or copied according to shouldShowTokenInChat and the clipboard helpers, and every handler
 * returns 1 on success and 0 on a refused or failed request.
 */
package org.braretec.tunnelyP2p.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;

/**
 * Holds no state of its own; everything that persists between commands lives in the TunnelManager
 * and TunnelConfig singletons.
 */
public class TunnelCommands {
    
    /**
     * Called with the game's command dispatcher; builds a single /tunnel literal whose children
     * are the subcommands, so all of them share the isLocalSource check attached at the root.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        // The create branch nests its optional arguments, so they are positional: mcPort can only
        // follow ttl, and ttl only follows maxPeers. Each level runs createTunnel with defaults
        // for what is missing, 4 peers and 3600 seconds, and passes -1 as mcPort, which
        // createTunnel treats as no override because it only honours values above zero. Brigadier
        // enforces the ranges (1 to 32 peers, 60 to 86400 seconds, port 1 to 65535) before any
        // handler runs. Under connect, a greedy token argument sits beside the literal paste;
        // Brigadier prefers a matching literal, so a first word of exactly paste reads the
        // clipboard instead.
        dispatcher.register(
            class_2170.method_9247("tunnel")
                .requires(TunnelCommands::isLocalSource)
                .executes(TunnelCommands::showHelp)
                
                // Server commands
                .then(class_2170.method_9247("create")
                    .executes(ctx -> createTunnel(ctx, 4, 3600, -1))
                    .then(class_2170.method_9244("maxPeers", IntegerArgumentType.integer(1, 32))
                        .executes(ctx -> createTunnel(ctx, 
                            IntegerArgumentType.getInteger(ctx, "maxPeers"), 3600, -1))
                        .then(class_2170.method_9244("ttl", LongArgumentType.longArg(60, 86400))
                            .executes(ctx -> createTunnel(ctx, 
                                IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                LongArgumentType.getLong(ctx, "ttl"), -1))
                            .then(class_2170.method_9244("mcPort", IntegerArgumentType.integer(1, 65535))
                                .executes(ctx -> createTunnel(ctx,
                                    IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                    LongArgumentType.getLong(ctx, "ttl"),
                                    IntegerArgumentType.getInteger(ctx, "mcPort")))))))
                
                // Token command
                .then(class_2170.method_9247("token")
                    .executes(TunnelCommands::showToken))
                
                // Invite command (copy token to clipboard)
                .then(class_2170.method_9247("invite")
                    .executes(TunnelCommands::invitePlayer))
                
                // Client commands
                .then(class_2170.method_9247("connect")
                    .then(class_2170.method_9244("token", StringArgumentType.greedyString())
                        .executes(ctx -> connectToHost(ctx, StringArgumentType.getString(ctx, "token"))))
                    .then(class_2170.method_9247("paste")
                        .executes(TunnelCommands::connectFromClipboard)))
                
                // Stop/disconnect
                .then(class_2170.method_9247("stop")
                    .executes(TunnelCommands::stopSession))
                
                // Status
                .then(class_2170.method_9247("status")
                    .executes(TunnelCommands::showStatus))
                
                // GUI
                .then(class_2170.method_9247("gui")
                    .executes(TunnelCommands::openGui))
                
                // Advanced GUI
                .then(class_2170.method_9247("advanced")
                    .executes(TunnelCommands::openAdvancedGui))
                
                // Diagnostics
                .then(class_2170.method_9247("diagnostics")
                    .executes(TunnelCommands::runDiagnostics))
                
                // Help
                .then(class_2170.method_9247("help")
                    .executes(TunnelCommands::showHelp))
                
                // Config subcommands
                .then(class_2170.method_9247("config")
                    .then(class_2170.method_9247("reload")
                        .executes(TunnelCommands::reloadConfig))
                    .then(class_2170.method_9247("reset")
                        .executes(TunnelCommands::resetConfig)))
        );
    }

    /**
     * Refuses while a session of either kind exists, picks the local game port, starts the host
     * session through TunnelManager and prints the result. With no override on a non-dedicated
     * server it opens the world to LAN by reflection and polls for the bound port, which can hold
     * the calling thread for roughly five seconds (50 tries with 100 ms sleeps). Port discovery
     * swallows all of its own Throwables; any Exception from createHostSession or the chat output
     * lands in the final catch and returns 0.
     */
    private static int createTunnel(CommandContext<net.minecraft.class_2168> ctx, int maxPeers, long ttlSeconds, int overrideMcPort) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        try {
            // Both session checks come before any LAN opening, so a refused call leaves the
            // world's LAN state untouched.
            if (manager.isHosting()) {
                source.method_9213(class_2561.method_43470("§cAlready hosting a tunnel. Use /tunnel stop first."));
                return 0;
            }
            
            if (manager.isConnected()) {
                source.method_9213(class_2561.method_43470("§cAlready connected to a host. Use /tunnel stop first."));
                return 0;
            }
            
            // bindPort is the fixed port reported as the tunnel's listening port, and
            // minecraftHost never changes, so forwarding always targets this machine.
            // minecraftPort starts at 25565 and keeps that value when nothing later replaces it,
            // e.g. on a dedicated server whose port read returns 0 or less.
            int bindPort = 25566;
            String minecraftHost = "localhost";
            int minecraftPort = 25565; // Default to standard server port

            // Check if admin provided a port (bypasses LAN detection)
            if (overrideMcPort > 0) {
                // An override is kept for the rest of the method: the LAN branch below is skipped,
                // and the else branch only adopts the read port when no override was given.
                // portToShow exists only because the lambda needs an effectively final copy.
                minecraftPort = overrideMcPort;
                int portToShow = minecraftPort;
                source.method_9226(() -> class_2561.method_43470("§7Using provided MC port: §f" + portToShow), false);
            }

                    // Try to detect a LAN-opened server for this integrated/singleplayer server
                    try {
                        net.minecraft.server.MinecraftServer server = source.method_9211();
                        // Runs only for a non-dedicated server with no override; every other case
                        // goes to the else branch, which just reads the server's port.
                        if (!server.method_3816() && overrideMcPort <= 0) {
                            // Not a dedicated server; try to open to LAN automatically
                            int requested = findFreeTcpPort();
                            int detectedPort = 0;
                            boolean published = false;
                            try {
                                // Check if already published (method may or may not exist)
                                try {
                                    // Looked up by name at run time; any failure, including the
                                    // method not existing or returning anything other than
                                    // Boolean.TRUE, leaves published false so an opening is
                                    // attempted.
                                    Object res = server.getClass().getMethod("isPublished").invoke(server);
                                    if (res instanceof Boolean && ((Boolean) res)) {
                                        published = true;
                                    }
                                } catch (Throwable ignored) {
                                }

                                // Try publishServer first, then fall back to openToLan.
                                if (!published) {
                                    try {
                                        // Both opening calls pass the same game-mode constant,
                                        // true and the requested port. Only a
                                        // NoSuchMethodException moves on to openToLan; if
                                        // publishServer exists but throws or returns null, the
                                        // enclosing catch ends the attempt and openToLan is not
                                        // tried.
                                        boolean ok = (Boolean) server.getClass()
                                            .getMethod("publishServer", net.minecraft.class_1934.class, boolean.class, int.class)
                                            .invoke(server, net.minecraft.class_1934.field_9215, true, requested);
                                        if (ok) {
                                            published = true;
                                            source.method_9226(() -> class_2561.method_43470("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                        }
                                    } catch (NoSuchMethodException noPublish) {
                                        // Same signature and arguments as publishServer; a false
                                        // return, like any failure here, leaves published false,
                                        // and polling still runs afterwards.
                                        try {
                                            boolean ok = (Boolean) server.getClass()
                                                .getMethod("openToLan", net.minecraft.class_1934.class, boolean.class, int.class)
                                                .invoke(server, net.minecraft.class_1934.field_9215, true, requested);
                                            if (ok) {
                                                published = true;
                                                source.method_9226(() -> class_2561.method_43470("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                            }

            // After attempting to open to LAN, poll briefly for the real bound port
            for (int i = 0; i < 50 && detectedPort <= 0; i++) {
                // The polling loop runs while no port is known, up to 50 passes, whether or not an
                // opening call succeeded. Each pass tries three sources in order: the server's own
                // port read, three zero-argument server getters looked up by name, and port
                // getters on whatever getConnection or getNetworkIo returns. Any positive int ends
                // the search. An exception anywhere in a pass is swallowed, and the pass still
                // sleeps 100 ms.
                try {
                // The mapped getServerPort, where the readable names below are missing
                detectedPort = server.method_3756();
                if (detectedPort > 0) break;
                // Try several server-level getters
                String[] srvMethods = new String[] { "getPort", "getServerPort", "getPublishedPort" };
                // Each name is tried on its own; a missing method, a non-Integer result or an
                // invocation error only skips that name. The break leaves this inner loop, and the
                // check after it leaves the polling loop.
                for (String m : srvMethods) {
                try {
                    int p = (Integer) server.getClass().getMethod(m).invoke(server);
                    if (p > 0) {
                    detectedPort = p;
                    break;
                    }
                    } catch (Throwable ignored) {
                    }
                    }
                    if (detectedPort > 0) break;

                // Try nested connection/networking objects
                String[] connAccessors = new String[] { "getConnection", "getNetworkIo" };
                // Each accessor result is probed with three more port getter names, and a null
                // result is skipped. The breaks here only leave the name loops, so a port found
                // this way still costs one more 100 ms sleep before the loop condition stops
                // polling.
                for (String acc : connAccessors) {
                try {
                Object connection = server.getClass().getMethod(acc).invoke(server);
                if (connection != null) {
                String[] connMethods = new String[] { "getServerPort", "getLocalPort", "getPort" };
                for (String cm : connMethods) {
                try {
                int p = (Integer) connection.getClass().getMethod(cm).invoke(connection);
                if (p > 0) {
                detectedPort = p;
                break;
                }
                } catch (Throwable ignored) {
                }
                }
                if (detectedPort > 0) break;
                }
                } catch (Throwable ignored) {
                }
                }

                } catch (Throwable ignored) {
                }

                // short sleep before next poll
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                }

                // e.g. a pass that reads 51234 forwards to 51234. If all 50 passes find nothing,
                // the port asked for in the opening call is used instead, which is 0 when
                // findFreeTcpPort failed.
                if (detectedPort > 0) {
                    minecraftPort = detectedPort;
                } else {
                    minecraftPort = requested;
                    // The fallback is logged to standard output only, not to the command source.
                    System.out.println("[TunnelCommands] Falling back to requested LAN port: " + requested);
                }
            } else {
                // Dedicated server, or an override given: the server's port read replaces the
                // default only when positive and only when no override was passed, so an override
                // always wins. Any Throwable in this whole detection block is ignored and leaves
                // minecraftPort at its last assigned value.
                int detected = server.method_3756();
                if (detected > 0 && overrideMcPort <= 0) minecraftPort = detected;
            }
        } catch (Throwable ignored) {
        }
            
            // Effectively final copy for the chat lambdas below, since minecraftPort is reassigned
            // above.
            int mcPortFinal = minecraftPort;
            // createHostSession receives the chosen port and the argument values unchanged; if it
            // throws, nothing below is printed and the catch reports the message instead. The
            // returned token is used only for the click component.
            String token = manager.createHostSession(bindPort, minecraftHost, minecraftPort, maxPeers, ttlSeconds);
            
            source.method_9226(() -> class_2561.method_43470("§a§l✓ Tunnel Created!"), false);
            source.method_9226(() -> class_2561.method_43470("§7Max Peers: §f" + maxPeers), false);
            source.method_9226(() -> class_2561.method_43470("§7TTL: §f" + formatDuration(ttlSeconds)), false);
            source.method_9226(() -> class_2561.method_43470("§7Listening on port: §f" + bindPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Forwarding to local server: §flocalhost:" + mcPortFinal), false);
            // The LAN line appears for any port other than 0 and 25565, which includes an override
            // and the fallback requested port; a port of 0 or the default gets the hint to pass
            // mcPort instead.
            if (mcPortFinal > 0 && mcPortFinal != 25565) {
                source.method_9226(() -> class_2561.method_43470("§7Detected LAN port: §f" + mcPortFinal), false);
            } else {
                source.method_9226(() -> class_2561.method_43470("§8If singleplayer, ensure your world is opened to LAN or pass a port: /tunnel create <peers> <ttl> <mcPort>."), false);
            }
            source.method_9226(() -> class_2561.method_43470("§8Tip: If singleplayer, open your world to LAN; this auto-detects the LAN port."), false);
            source.method_9226(() -> class_2561.method_43470(""), false);
            
            // Show token with click-to-copy (or just instructions if config hides it)
            if (shouldShowTokenInChat()) {
                // The visible text is only the click label; the token travels inside the click
                // action, with a hover line, so the chat text itself never contains the token.
                net.minecraft.class_2561 tokenComponent = class_2561.method_43470("§e§l[CLICK TO COPY TOKEN]")
                    .method_10862(net.minecraft.class_2583.field_24360
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_21462, token))
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, 
                            class_2561.method_43470("§7Click to copy connection token"))));
                
                source.method_9226(() -> tokenComponent, false);
                source.method_9226(() -> class_2561.method_43470("§7Share this token with friends to allow them to connect."), false);
            } else {
                // With the token hidden, the host can still get it through /tunnel invite, which
                // copies it or, if copying fails, prints it.
                source.method_9226(() -> class_2561.method_43470("§7Token generated (not shown for privacy)."), false);
            }
            source.method_9226(() -> class_2561.method_43470("§7Use §f/tunnel invite §7to copy token to clipboard."), false);
            source.method_9226(() -> class_2561.method_43470("§7Clients can use §f/tunnel connect paste §7to read token from clipboard."), false);
            
            return 1;
            
        } catch (Exception e) {
            // Reached for any Exception from the session start or the chat output; the stack trace
            // also goes to standard error.
            source.method_9213(class_2561.method_43470("§cFailed to create tunnel: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Reports the active host's token, honouring shouldShowTokenInChat the same way createTunnel
     * does. It refuses only when not hosting, and reads the token afresh from getActiveServer on
     * each call.
     */
    private static int showToken(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        if (!manager.isHosting()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }
        
        String token = manager.getActiveServer().getConnectionToken();
        
        source.method_9226(() -> class_2561.method_43470("§a§lConnection Token:"), false);
        
        if (shouldShowTokenInChat()) {
            net.minecraft.class_2561 tokenComponent = class_2561.method_43470("§e§l[CLICK TO COPY TOKEN]")
                .method_10862(net.minecraft.class_2583.field_24360
                    .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_21462, token))
                    .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, 
                        class_2561.method_43470("§7Click to copy connection token"))));
            
            source.method_9226(() -> tokenComponent, false);
        } else {
            source.method_9226(() -> class_2561.method_43470("§7Token hidden for privacy. Use §f/tunnel invite §7to copy to clipboard."), false);
        }
        
        return 1;
    }
    
    /**
     * Copies the host token to a clipboard, trying the game client's clipboard first and the AWT
     * system clipboard second; the first path that completes without a Throwable prints success
     * and returns 1. If both fail, or an Exception escapes the outer block, the token is printed
     * in plain chat whatever shouldShowTokenInChat returns, and 0 is returned.
     */
    private static int invitePlayer(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        if (!manager.isHosting()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }
        
        // Read again from the active server rather than taken from createTunnel, so it is whatever
        // token that server holds now.
        String token = manager.getActiveServer().getConnectionToken();
        
        // Validate token exists
        if (token == null || token.isEmpty()) {
            source.method_9213(class_2561.method_43470("§cFailed to generate token."));
            return 0;
        }
        
        // Try to copy to clipboard with multiple methods
        try {
            // Method 1: Try Minecraft's built-in clipboard
            try {
                // Any Throwable, not just an Exception, drops to the AWT attempt, so a failure of
                // this call never reaches the outer catch.
                net.minecraft.class_310.method_1551().field_1774.method_1455(token);
                source.method_9226(() -> class_2561.method_43470("§a✓ Token copied to clipboard!"), false);
                source.method_9226(() -> class_2561.method_43470("§7Share it with friends to let them connect."), false);
                return 1;
                } catch (Throwable t) {
                // Ignore and try Java AWT
                }

                // Method 2: Try Java AWT clipboard
                try {
                // In a headless JVM getSystemClipboard throws HeadlessException, caught below; a
                // null toolkit or clipboard skips the copy and falls through to the failure
                // message without an exception.
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                if (toolkit != null) {
                Clipboard clipboard = toolkit.getSystemClipboard();
                if (clipboard != null) {
                java.awt.datatransfer.StringSelection stringSelection = 
                new java.awt.datatransfer.StringSelection(token);
                // The owner argument is null, so nothing here is notified when another program
                // replaces the clipboard contents.
                clipboard.setContents(stringSelection, null);

                            source.method_9226(() -> class_2561.method_43470("§a✓ Token copied to clipboard!"), false);
                            source.method_9226(() -> class_2561.method_43470("§7Share it with friends to let them connect."), false);
                            return 1;
                            }
                        }
                    } catch (Throwable t) {
                        // Ignore and fall through
                    }

                    // Both methods failed
                source.method_9213(class_2561.method_43470("§cClipboard unavailable. Token must be copied manually."));
                // Reached only after both attempts failed; the token is then shown as plain text
                // so it can still be copied by hand.
                source.method_9226(() -> class_2561.method_43470("§7Token: §f" + token), false);
                return 0;
            
            } catch (Exception e) {
            // getMessage can be null, so the exception's simple class name stands in to keep the
            // message readable.
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = e.getClass().getSimpleName();
            }
            source.method_9213(class_2561.method_43470("§cFailed to copy to clipboard: " + errorMsg));
            source.method_9226(() -> class_2561.method_43470("§7Token: §f" + token), false);
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Starts a client session from a token typed after connect. It refuses while connected or
     * hosting, or when the source has no player, then asks TunnelManager to connect with a fixed
     * local port and two values read from the player. The success lines print only after
     * connectToHost returns, so a throw from it produces the failure line instead and returns 0.
     */
    private static int connectToHost(CommandContext<net.minecraft.class_2168> ctx, String token) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        try {
            if (manager.isConnected()) {
                source.method_9213(class_2561.method_43470("§cAlready connected. Use /tunnel stop first."));
                return 0;
            }
            
            if (manager.isHosting()) {
                source.method_9213(class_2561.method_43470("§cCurrently hosting. Use /tunnel stop first."));
                return 0;
            }
            
            // A null here is the case isLocalSource lets through for a source with no player, so
            // the player check has to happen in the handler.
            net.minecraft.class_3222 player = source.method_44023();
            if (player == null) {
                source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
                return 0;
            }
            
            // The connect and paste paths use the same fixed value, which is passed to
            // connectToHost and echoed in the addresses printed below.
            int localPort = 25999; // Local port for Minecraft to connect to
            
            source.method_9226(() -> class_2561.method_43470("§eConnecting to host..."), false);
            
            // The token is passed exactly as typed; greedyString captures the rest of the line,
            // spaces included.
            manager.connectToHost(token, localPort, player.method_5667(), player.method_5477().getString());
            
            source.method_9226(() -> class_2561.method_43470("§a§l✓ Connected!"), false);
            source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Add server: §f127.0.0.1:" + localPort), false);
            source.method_9226(() -> class_2561.method_43470("§aConnect your Minecraft client to that address to join!"), false);
            
            return 1;
            
                } catch (Exception e) {
                    source.method_9213(class_2561.method_43470("§cConnection failed: " + e.getMessage()));
                    e.printStackTrace();
                    return 0;
                }
            }

            /**
             * Same flow as connectToHost, but the token is read from a clipboard. The player check
             * runs first here, before the session checks, so a source with no player gets the
             * player error even while a session exists.
             */
            private static int connectFromClipboard(CommandContext<net.minecraft.class_2168> ctx) {
                net.minecraft.class_2168 source = ctx.getSource();
                TunnelManager manager = TunnelManager.getInstance();

                try {
                    net.minecraft.class_3222 player = source.method_44023();
                    if (player == null) {
                        source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
                        return 0;
                    }

                    if (manager.isConnected()) {
                        source.method_9213(class_2561.method_43470("§cAlready connected. Use /tunnel stop first."));
                        return 0;
                    }

                    if (manager.isHosting()) {
                        source.method_9213(class_2561.method_43470("§cCurrently hosting. Use /tunnel stop first."));
                        return 0;
                    }

                    // Read clipboard (prefer Minecraft API, fallback to AWT)
                    String token = null;
                    try {
                        // Tried first; any Throwable leaves token null. A non-null result, even an
                        // empty string, skips AWT and goes straight to the emptiness check.
                        token = net.minecraft.class_310.method_1551().field_1774.method_1460();
                    } catch (Throwable ignored) {
                    }

                    if (token == null) {
                        try {
                            // AWT is the fallback; getData throws UnsupportedFlavorException when
                            // the clipboard holds no text, and a headless JVM throws
                            // HeadlessException, so either error returns 0 with its message.
                            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                            Object data = cb.getData(DataFlavor.stringFlavor);
                            token = data != null ? data.toString() : null;
                        } catch (Exception ex) {
                            source.method_9213(class_2561.method_43470("§cClipboard not available: " + ex.getMessage()));
                            return 0;
                        }
                    }

                    // Whitespace-only content counts as empty, but the trim is used only for this
                    // test: the token goes to connectToHost exactly as read, surrounding
                    // whitespace included.
                    if (token == null || token.trim().isEmpty()) {
                        source.method_9213(class_2561.method_43470("§cClipboard is empty or doesn't contain a token."));
                        return 0;
                    }

                    int localPort = 25999; // Local port for Minecraft to connect to

                    source.method_9226(() -> class_2561.method_43470("§eConnecting to host..."), false);

                    manager.connectToHost(token, localPort, player.method_5667(), player.method_5477().getString());

                    source.method_9226(() -> class_2561.method_43470("§a§l✓ Connected!"), false);
                    source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + localPort), false);
                    source.method_9226(() -> class_2561.method_43470("§7Add server: §f127.0.0.1:" + localPort), false);
                    source.method_9226(() -> class_2561.method_43470("§aConnect your Minecraft client to that address to join!"), false);

                    return 1;

                } catch (Exception e) {
                    source.method_9213(class_2561.method_43470("§cConnection failed: " + e.getMessage()));
                    e.printStackTrace();
                    return 0;
                }
            }
            
            /**
             * Calls stopAll only when a host session or client connection is active; with neither,
             * it reports that and returns 0. Nothing here catches exceptions, so a throw from
             * stopAll propagates out of the handler.
             */
            private static int stopSession(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        if (!manager.isHosting() && !manager.isConnected()) {
            source.method_9213(class_2561.method_43470("§cNo active tunnel session."));
            return 0;
        }
        
        // The same stopAll call serves both the host and the client case.
        manager.stopAll();
        
        source.method_9226(() -> class_2561.method_43470("§a✓ Tunnel session stopped."), false);
        return 1;
    }
    
    /**
     * Prints a framed summary from one getStatus snapshot. An inactive session gets a hint and
     * returns early; host mode lists peers with byte counts formatted by formatBytes, and client
     * mode prints the host name, local port and byte totals. A mode other than host or client
     * prints only the header and footer, and the method returns 1 in every case.
     */
    private static int showStatus(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();
        
        // The mode, activity and count fields below all come from this one snapshot; only the peer
        // list is fetched separately from the manager.
        TunnelManager.SessionStatus status = manager.getStatus();
        
        source.method_9226(() -> class_2561.method_43470("§b§l═══ Tunnel Status ═══"), false);
        
        if (!status.active) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §cInactive"), false);
            source.method_9226(() -> class_2561.method_43470("§7Use §f/tunnel create §7to host or §f/tunnel connect §7to join."), false);
            return 1;
        }
        
        // equals is called on the constant, so a null mode falls through both branches without an
        // exception.
        if ("host".equals(status.mode)) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §aHost"), false);
            source.method_9226(() -> class_2561.method_43470("§7Connected Peers: §f" + status.peerCount), false);
            
            if (status.peerCount > 0) {
                source.method_9226(() -> class_2561.method_43470("§7Peers:"), false);
                for (PeerConnection peer : manager.getConnectedPeers()) {
                    // e.g. a peer that has sent 1536 bytes and received 512 shows as ↑ 1.5 KB ↓
                    // 512B. peerInfo is a fresh local on each iteration, so the lambda can capture
                    // it.
                    String peerInfo = String.format("  §f%s §7(↑ %s ↓ %s)",
                        peer.getPeerName(),
                        formatBytes(peer.getBytesSent()),
                        formatBytes(peer.getBytesReceived()));
                    source.method_9226(() -> class_2561.method_43470(peerInfo), false);
                }
            }
            
        } else if ("client".equals(status.mode)) {
            source.method_9226(() -> class_2561.method_43470("§7Mode: §aClient"), false);
            // Fields are concatenated as held in the snapshot; a null hostName prints as the word
            // null.
            source.method_9226(() -> class_2561.method_43470("§7Connected to: §f" + status.hostName), false);
            source.method_9226(() -> class_2561.method_43470("§7Local proxy: §flocalhost:" + status.localPort), false);
            source.method_9226(() -> class_2561.method_43470("§7Data sent: §f" + formatBytes(status.bytesSent)), false);
            source.method_9226(() -> class_2561.method_43470("§7Data received: §f" + formatBytes(status.bytesReceived)), false);
        }
        
        source.method_9226(() -> class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        
        return 1;
    }
    
    /**
     * Requires a player source, then hands the screen switch to execute and returns 1 at once,
     * before the screen opens. Only an exception thrown while scheduling reaches the catch; one
     * thrown later inside the task does not.
     */
    private static int openGui(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
            return 0;
        }
        
        try {
            // This needs to be called on the client side
            net.minecraft.class_310.method_1551().execute(() -> {
                net.minecraft.class_310.method_1551().method_1507(
                    new org.braretec.tunnelyP2p.gui.TunnelStatusScreen(
                        net.minecraft.class_310.method_1551().field_1755
                    )
                );
            });
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Identical flow to openGui except for the screen class built inside the task; the same player
     * check, timing and error rules apply.
     */
    private static int openAdvancedGui(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("§cThis command must be run by a player."));
            return 0;
        }
        
        try {
            // This needs to be called on the client side
            net.minecraft.class_310.method_1551().execute(() -> {
                net.minecraft.class_310.method_1551().method_1507(
                    new org.braretec.tunnelyP2p.gui.AdvancedStatusScreen(
                        net.minecraft.class_310.method_1551().field_1755
                    )
                );
            });
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Runs NetworkDiagnostics.runDiagnostics on the calling thread and prints its report; the
     * start line is sent before the call, and the rest only after it returns. Null addresses print
     * as Unknown or Not available, and nothing here catches exceptions. No player is required, and
     * 1 is returned whenever the report is produced.
     */
    private static int runDiagnostics(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        source.method_9226(() -> class_2561.method_43470("§e§lRunning network diagnostics..."), false);
        
        org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics.DiagnosticReport report = 
            org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics.runDiagnostics();
        
        source.method_9226(() -> class_2561.method_43470("§b§l═══ Network Diagnostics ═══"), false);
        source.method_9226(() -> class_2561.method_43470("§7Local IPv4: §f" + report.localIP), false);
        source.method_9226(() -> class_2561.method_43470("§7Public IPv4: §f" + 
            (report.publicIP != null ? report.publicIP : "Unknown")), false);
        source.method_9226(() -> class_2561.method_43470("§7Local IPv6: §f" + 
            (report.localIPv6 != null ? report.localIPv6 : "Not available")), false);
        source.method_9226(() -> class_2561.method_43470("§7Public IPv6: §f" + 
            (report.publicIPv6 != null ? report.publicIPv6 : "Not available")), false);
        
        // Driven by hasPublicIPv6 alone, independently of whether the public IPv6 address printed
        // above was null.
        if (report.hasPublicIPv6) {
            source.method_9226(() -> class_2561.method_43470("§a⚡ IPv6 Available - NAT bypass possible!"), false);
        }
        
        source.method_9226(() -> class_2561.method_43470("§7Internet (IPv4): " + 
            (report.hasInternet ? "§a✓ Connected" : "§c✗ No connection")), false);
        
        source.method_9226(() -> class_2561.method_43470("§7Internet (IPv6): " + 
            (report.hasIPv6Internet ? "§a✓ Connected" : "§c✗ No connection")), false);
        
        // NAT details appear only when behindNAT is set. The STUN detail lines further need stunOk
        // and a non-null mapped address; otherwise the single no-response line is shown.
        if (report.behindNAT) {
            source.method_9226(() -> class_2561.method_43470("§7NAT: §e⚠ Behind NAT (" + report.natType.getDescription() + ")"), false);
            if (report.stunOk && report.mappedPublicIP != null) {
                source.method_9226(() -> class_2561.method_43470("§8• STUN mapping: §7" + report.mappedPublicIP + ":" + report.mappedPublicPort), false);
                // Classification details
                source.method_9226(() -> class_2561.method_43470("§8• Port-preserving: §7" + (report.stunPortPreserving ? "Yes" : "No") +
                    " §8│ Varies across servers: §7" + (report.stunMappingVaries ? "Yes" : "No")), false);
                // The percentage is truncated by the int cast, e.g. a reliability of 0.666 prints
                // 66%, alongside the raw successful/total counts.
                source.method_9226(() -> class_2561.method_43470("§8• STUN reachability: §7" + report.stunSuccessful + "/" + report.stunTotal + " (" + ((int)(report.stunReliability * 100.0)) + "%)"), false);
                if (report.stunMappings != null && !report.stunMappings.isEmpty()) {
                    // Show up to 3 mappings
                    StringBuilder sb = new StringBuilder();
                    // At most three mappings are listed, joined by commas, followed by a count of
                    // the rest; e.g. five mappings give the first three, then …+2 more.
                    int show = Math.min(report.stunMappings.size(), 3);
                    for (int i = 0; i < show; i++) {
                        sb.append(report.stunMappings.get(i).toString());
                        if (i + 1 < show) sb.append(", ");
                    }
                    if (report.stunMappings.size() > show) {
                        sb.append(" …+").append(report.stunMappings.size() - show).append(" more");
                    }
                    // Copied to a local so the lambda captures an effectively final String rather
                    // than the builder.
                    String mappingsStr = sb.toString();
                    source.method_9226(() -> class_2561.method_43470("§8• STUN mappings: §7" + mappingsStr), false);
                }
                // An empty reason is treated like a missing one and prints nothing.
                if (report.natReason != null && !report.natReason.isEmpty()) {
                    source.method_9226(() -> class_2561.method_43470("§8• Reason: §7" + report.natReason), false);
                }
            } else {
                source.method_9226(() -> class_2561.method_43470("§8• STUN: §7No response from servers (UDP may be blocked)"), false);
            }
        } else {
            source.method_9226(() -> class_2561.method_43470("§7NAT: §a✓ Direct"), false);
        }
        
        source.method_9226(() -> class_2561.method_43470("§7UPnP: " + 
            (report.upnpAvailable ? "§a✓ Available" : "§c✗ Not available")), false);
        
        source.method_9226(() -> class_2561.method_43470("§7Firewall: " + 
            (report.firewallDetected ? "§e⚠ Detected" : "§a✓ None detected")), false);
        
        // isEmpty is called on availablePorts directly, so the report must supply a non-null
        // collection; it is printed with its own toString.
        if (!report.availablePorts.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Available ports: §f" + report.availablePorts), false);
        }
        
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§6Recommendation:"), false);
        // The recommendation text comes entirely from the report; this method adds only the colour
        // prefix.
        source.method_9226(() -> class_2561.method_43470("§7" + report.getRecommendation()), false);
        source.method_9226(() -> class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        
        return 1;
    }
    
    /**
     * Prints a fixed reference of the subcommands and always returns 1; it also runs for a bare
     * /tunnel. The text is not derived from the command tree, so its argument names and defaults
     * (4 peers, 3600 seconds, auto-detected port) have to be kept in step with register and
     * createTunnel by hand.
     */
    private static int showHelp(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        source.method_9226(() -> class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        source.method_9226(() -> class_2561.method_43470("§b§l      Tunnely P2P - Commands"), false);
        source.method_9226(() -> class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("§e§lServer Commands:"), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel create §8[maxPeers] [ttl] [mcPort]"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Create a P2P tunnel server"), false);
        source.method_9226(() -> class_2561.method_43470("  §8• §7maxPeers: Max players (default: 4)"), false);
        source.method_9226(() -> class_2561.method_43470("  §8• §7ttl: Session duration in seconds (default: 3600)"), false);
        source.method_9226(() -> class_2561.method_43470("  §8• §7mcPort: Minecraft port (default: auto-detect)"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel token"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Display your connection token"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel invite"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Copy connection token to clipboard"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("§e§lClient Commands:"), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel connect §8<token>"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Connect to a host using their token"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);

        source.method_9226(() -> class_2561.method_43470("§7/tunnel connect paste"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Connect using token from clipboard"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("§e§lGeneral Commands:"), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel stop"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Stop current tunnel session"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel status"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Show current tunnel status"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel diagnostics"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Run network diagnostics"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("§e§lGUI Commands:"), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel gui"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Open status screen"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel advanced"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Open advanced status screen"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("§e§lConfiguration:"), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel config reload"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Reload configuration"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("§7/tunnel config reset"), false);
        source.method_9226(() -> class_2561.method_43470("  §7Reset config to defaults"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);

        source.method_9226(() -> class_2561.method_43470("§6§lTip:"), false);
                source.method_9226(() -> class_2561.method_43470("§7Press §e[U] §7to open the Tunnely Management Screen"), false);
        source.method_9226(() -> class_2561.method_43470("§7for easy access to all features!"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        
        source.method_9226(() -> class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        
        return 1;
    }
    
    /**
     * Calls save on the TunnelConfig instance and reports success once it returns; any Exception
     * becomes the failure message and 0. Nothing else in this class needs refreshing, because
     * nothing is cached here: shouldShowTokenInChat reads the config on every call.
     */
    private static int reloadConfig(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        try {
            org.braretec.tunnelyP2p.config.TunnelConfig.getInstance().save();
            source.method_9226(() -> class_2561.method_43470("§a✓ Configuration reloaded"), false);
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to reload config: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Delegates to resetToDefaults. As with reload, the token visibility rule picks up the new
     * values on its next call, because nothing is cached here.
     */
    private static int resetConfig(CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_2168 source = ctx.getSource();
        
        try {
            org.braretec.tunnelyP2p.config.TunnelConfig.getInstance().resetToDefaults();
            source.method_9226(() -> class_2561.method_43470("§a✓ Configuration reset to defaults"), false);
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§cFailed to reset config: " + e.getMessage()));
            return 0;
        }
    }
    
    // Helper methods
    
    private static String formatDuration(long seconds) {
        // Whole units only, truncated: 90 gives 1m and 5400 gives 1h. Within the command's ttl
        // range of 60 to 86400 the output runs from 1m to 24h, and the seconds branch covers
        // values under 60.
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        return (seconds / 3600) + "h";
    }
    
    private static String formatBytes(long bytes) {
        // Binary units with one decimal: 1536 gives 1.5 KB and 3145728 gives 3.0 MB. String.format
        // uses the default locale, so the decimal separator can be a comma. Negative values fall
        // into the first branch and print as plain bytes.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // Ask the OS for a free TCP port to request when opening the world to LAN; 0 on failure
    private static int findFreeTcpPort() {
        // Port 0 lets the OS pick a free ephemeral port. Try-with-resources closes the socket
        // before the number is returned, so the port is released again by the time the LAN opening
        // asks for it.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
            ss.setReuseAddress(true);
            return ss.getLocalPort();
        } catch (Exception e) {
            // Any failure yields 0, which createTunnel passes on unchanged as both the requested
            // and the fallback port.
            return 0;
        }
    }
    
    // The tunnel lives in this game: only its own player, or the server console, may drive it
    private static boolean isLocalSource(net.minecraft.class_2168 source) {
        // Used as the root requires check, so Brigadier withholds every /tunnel subcommand from a
        // source that fails it. && binds tighter than ||, so a source without a player passes, and
        // a player passes only when the client's own player is present and has the same
        // method_5667 value.
        net.minecraft.class_3222 player = source.method_44023();
        net.minecraft.class_746 self = net.minecraft.class_310.method_1551().field_1724;
        return player == null || self != null && player.method_5667().equals(self.method_5667());
    }
    
    /**
     * Consulted afresh on each createTunnel and showToken call, so config changes take effect
     * without re-registering commands. The debug flag alone is enough to show the token, whatever
     * showTokenInChat says.
     */
    private static boolean shouldShowTokenInChat() {
        try {
            // Config is only consulted when Architectury is present
            Class.forName("dev.architectury.platform.Platform");
            org.braretec.tunnelyP2p.config.TunnelConfig config = org.braretec.tunnelyP2p.config.TunnelConfig.getInstance();
            return config.showTokenInChat || config.debug;
        } catch (Throwable e) {
            // Default to showing token if config not available
            return true;
        }
    }
}
