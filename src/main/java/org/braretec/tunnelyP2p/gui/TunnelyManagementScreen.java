/*
 * Implements a tunnel management screen whose method_25426 lays out widgets from the TunnelManager
 * session status. While no session is active it shows three numeric inputs with Create and Connect
 * buttons; while active it shows Stop, plus Copy Token in host mode. Four utility buttons and
 * Close follow. Handlers either send "tunnel ..." command strings through the player's field_3944
 * or call TunnelManager directly, then set a shared status message whose 100-tick timer
 * method_25393 counts down and method_25394 draws. After a create, connect or stop, method_41843
 * is queued on the client so the layout follows the new status, while method_25394 reads the
 * status again every frame.
 */
package org.braretec.tunnelyP2p.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;

/**
 * Main Tunnely management screen with create/connect buttons and status
 */
public class TunnelyManagementScreen extends class_437 {
    /**
     * Screen restored by method_25419 and handed to each screen opened from the utility buttons,
     * instead of this screen.
     */
    private final class_437 parent;
    
    // Main action buttons
    private class_4185 createServerButton;
    private class_4185 connectButton;
    private class_4185 copyTokenButton;
    private class_4185 stopButton;
    
    // Secondary buttons
    private class_4185 diagnosticsButton;
    private class_4185 statusScreenButton;
    private class_4185 advancedScreenButton;
    private class_4185 reloadConfigButton;
    private class_4185 closeButton;
    
    // Input fields
    private class_342 maxPeersInput;
    /**
     * The three input fields stay null when the last layout ran during an active session, which is
     * why method_25393 null-checks them before calling method_1865.
     */
    private class_342 ttlInput;
    private class_342 portInput;
    
    // State
    private int scrollOffset = 0;
    /**
     * Already carries a colour prefix added by showSuccess or showError, and is drawn only while
     * statusMessageTimer is above zero.
     */
    private String statusMessage = "";
    /**
     * Counted in ticks: set to 100 by showSuccess and showError, and reduced by one per
     * method_25393 call.
     */
    private int statusMessageTimer = 0;
    /**
     * Chooses the draw colour in method_25394, 0xFF5555 when true and 0x55FF55 otherwise.
     */
    private boolean statusIsError = false;
    
    
    public TunnelyManagementScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely Management"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Every x position is an offset from centerX; with field_22789 = 480, centerX is 240, the
        // inputs start at 60, 140 and 220, and Create Server spans 300 to 450.
        int centerX = this.field_22789 / 2;
        int buttonWidth = 150;
        int buttonHeight = 20;
        int inputWidth = 60;
        int spacing = 4;
        // Running y for the top rows, advanced after each section so the utility rows sit below
        // whichever controls were added.
        int startY = 60;
        
        // Server creation inputs (only while no session is active)
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        if (!status.active) {
            // Create Server section inputs
            maxPeersInput = new class_342(this.field_22793, centerX - 180, startY, 
                inputWidth, buttonHeight, class_2561.method_43470("Max Peers"));
            maxPeersInput.method_1852("4");
            // Two characters at most, while createTunnelServer further limits the parsed value to
            // 1-32.
            maxPeersInput.method_1880(2);
            this.method_37063(maxPeersInput);
            
            ttlInput = new class_342(this.field_22793, centerX - 100, startY, 
                inputWidth, buttonHeight, class_2561.method_43470("TTL"));
            ttlInput.method_1852("3600"); // 1 hour
            // Five digits allow up to 99999, but createTunnelServer rejects values above 86400.
            ttlInput.method_1880(5);
            this.method_37063(ttlInput);
            
            portInput = new class_342(this.field_22793, centerX - 20, startY, 
                inputWidth, buttonHeight, class_2561.method_43470("MC Port"));
            // Empty text is parsed as -1 by createTunnelServer, which then leaves the port out of
            // the command.
            portInput.method_1852(""); // Auto-detect by default
            portInput.method_1880(5);
            portInput.method_47404(class_2561.method_43470("Auto"));
            this.method_37063(portInput);
            
            // Create Server button
            createServerButton = class_4185.method_46430(
                class_2561.method_43470("§aCreate Server"),
                button -> createTunnelServer()
            ).method_46434(centerX + 60, startY, buttonWidth, buttonHeight).method_46431();
            this.method_37063(createServerButton);
            
            // Moves down 20 + 4 + 10 = 34, so the Connect row sits at y 94.
            startY += buttonHeight + spacing + 10;
            
            // Connect button
            connectButton = class_4185.method_46430(
                class_2561.method_43470("§bConnect (Paste)"),
                button -> connectFromClipboard()
            ).method_46434(centerX - (buttonWidth / 2), startY, buttonWidth, buttonHeight).method_46431();
            this.method_37063(connectButton);
            
            // Adds 39 more, putting the utility rows at y 133 and 157 while inactive.
            startY += buttonHeight + spacing + 15;
        } else {
            // Active session controls
            if ("host".equals(status.mode)) {
                // Only host mode gets Copy Token, left of centre; in any other active mode Stop
                // appears alone to the right of centre.
                copyTokenButton = class_4185.method_46430(
                    class_2561.method_43470("§e📋 Copy Token"),
                    button -> copyTokenToClipboard()
                ).method_46434(centerX - buttonWidth - spacing/2, startY, buttonWidth, buttonHeight).method_46431();
                this.method_37063(copyTokenButton);
            }
            
            stopButton = class_4185.method_46430(
                class_2561.method_43470("§cStop Session"),
                button -> stopSession()
            ).method_46434(centerX + spacing/2, startY, buttonWidth, buttonHeight).method_46431();
            this.method_37063(stopButton);
            
            // From 60 this gives 99, so the utility rows start higher than in the inactive layout.
            startY += buttonHeight + spacing + 15;
        }
        
        // Utility buttons in two rows
        int utilY = startY;
        
        diagnosticsButton = class_4185.method_46430(
            class_2561.method_43470("§6Run Diagnostics"),
            button -> runDiagnostics()
        ).method_46434(centerX - buttonWidth - spacing/2, utilY, buttonWidth, buttonHeight).method_46431();
        this.method_37063(diagnosticsButton);
        
        statusScreenButton = class_4185.method_46430(
            class_2561.method_43470("§bStatus Screen"),
            button -> openStatusScreen()
        ).method_46434(centerX + spacing/2, utilY, buttonWidth, buttonHeight).method_46431();
        this.method_37063(statusScreenButton);
        
        // The second utility row sits 24 below the first.
        utilY += buttonHeight + spacing;
        
        advancedScreenButton = class_4185.method_46430(
            class_2561.method_43470("§9Advanced Screen"),
            button -> openAdvancedScreen()
        ).method_46434(centerX - buttonWidth - spacing/2, utilY, buttonWidth, buttonHeight).method_46431();
        this.method_37063(advancedScreenButton);
        
        reloadConfigButton = class_4185.method_46430(
            class_2561.method_43470("§7Reload Config"),
            button -> reloadConfig()
        ).method_46434(centerX + spacing/2, utilY, buttonWidth, buttonHeight).method_46431();
        this.method_37063(reloadConfigButton);
        
        // Close button at bottom
        closeButton = class_4185.method_46430(
            class_2561.method_43470("Close"),
            button -> method_25419()
        ).method_46434(centerX - 60, this.field_22790 - 30, 120, buttonHeight).method_46431();
        this.method_37063(closeButton);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context);
        // Text below is drawn after super.method_25394, so it appears over the widgets.
        super.method_25394(context, mouseX, mouseY, delta);
        
        int centerX = this.field_22789 / 2;
        int lineHeight = 12;
        
        // Title
        context.method_25300(this.field_22793, 
            "§b§lTunnely Management", centerX, 15, 0xFFFFFF);
        
        // Subtitle
        context.method_25300(this.field_22793, 
            "§7Quick access to all tunnel commands", centerX, 28, 0xAAAAAA);
        
        // Status line (always visible, below subtitle)
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        int statusY = 42;
        if (!status.active) {
            String statusLine = "§7Status: §cInactive";
            context.method_25300(this.field_22793, statusLine, centerX, statusY, 0xFFFFFF);
        } else if ("host".equals(status.mode)) {
            String statusLine = String.format("§7Status: §aHosting §7│ Peers: §f%d", status.peerCount);
            context.method_25300(this.field_22793, statusLine, centerX, statusY, 0xFFFFFF);
        } else if ("client".equals(status.mode)) {
            String statusLine = "§7Status: §aConnected §7│ Host: §f" + status.hostName;
            context.method_25300(this.field_22793, statusLine, centerX, statusY, 0xFFFFFF);
        }
        
        // Input labels
        if (!status.active) {
            // Labels sit at y 49, eleven above the inputs at y 60, sharing their x offsets.
            int labelY = 49;
            context.method_25303(this.field_22793, "§7Max Peers", centerX - 180, labelY, 0xAAAAAA);
            context.method_25303(this.field_22793, "§7TTL (sec)", centerX - 100, labelY, 0xAAAAAA);
            context.method_25303(this.field_22793, "§7MC Port", centerX - 20, labelY, 0xAAAAAA);
        }
        
        // Status messages
        if (statusMessageTimer > 0) {
            int msgColor = statusIsError ? 0xFF5555 : 0x55FF55;
            context.method_25300(this.field_22793, statusMessage, 
                centerX, this.field_22790 - 50, msgColor);
        }
        
        // Quick status section (only if active)
        renderQuickStatus(context, status, centerX, lineHeight);
    }
    
    /**
     * Draws nothing when inactive; otherwise starts 85 above the bottom with a divider, then for a
     * host either up to two peer lines with sent and received totals or "No peers connected", and
     * for a client the local proxy port and byte totals, each line lineHeight lower.
     */
    private void renderQuickStatus(class_332 context, TunnelManager.SessionStatus status, int centerX, int lineHeight) {
        int startY = this.field_22790 - 85;
        
        if (!status.active) {
            // No active session message - keep it clean
            return;
        } else {
            // Divider
            context.method_25300(this.field_22793, 
                "§8───────────────────", centerX, startY, 0x555555);
            startY += lineHeight;
            
            if ("host".equals(status.mode)) {
                if (status.peerCount > 0) {
                    // Show connected players with stats
                    context.method_25300(this.field_22793, "§7Connected Players:", centerX, startY, 0xFFFFFF);
                    startY += lineHeight;
                    
                    int count = 0;
                    // The list walked here and status.peerCount come from separate calls, so the
                    // line count and the "more" count are not computed from the same source.
                    for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                        if (count >= 2) break; // Limit to 2 to save space
                        String peerInfo = String.format("§f%s §7↑%s ↓%s", 
                            peer.getPeerName(),
                            formatBytes(peer.getBytesSent()),
                            formatBytes(peer.getBytesReceived()));
                        context.method_25300(this.field_22793, peerInfo, centerX, startY, 0xFFFFFF);
                        startY += lineHeight;
                        count++;
                    }
                    
                    // With peerCount 5, two peer lines are drawn followed by "...and 3 more".
                    if (status.peerCount > 2) {
                        context.method_25300(this.field_22793, 
                            "§7...and " + (status.peerCount - 2) + " more", centerX, startY, 0xAAAAAA);
                    }
                } else {
                    context.method_25300(this.field_22793, "§7No peers connected", centerX, startY, 0xAAAAAA);
                }
            } else if ("client".equals(status.mode)) {
                context.method_25300(this.field_22793, 
                    "§7Proxy: §flocalhost:" + status.localPort, centerX, startY, 0xFFFFFF);
                startY += lineHeight;
                context.method_25300(this.field_22793, 
                    "§7↑ " + formatBytes(status.bytesSent) + " §8│ §7↓ " + formatBytes(status.bytesReceived),
                    centerX, startY, 0xFFFFFF);
            }
        }
    }
    
    /**
     * Empty or non-numeric Max Peers or TTL text throws NumberFormatException and only produces
     * "Invalid input values"; no command is sent.
     */
    private void createTunnelServer() {
        try {
            int maxPeers = Integer.parseInt(maxPeersInput.method_1882());
            long ttl = Long.parseLong(ttlInput.method_1882());
            // The port gets no range check; any value of 0 or below behaves like an empty field
            // because only mcPort > 0 adds it to the command.
            int mcPort = portInput.method_1882().isEmpty() ? -1 : Integer.parseInt(portInput.method_1882());
            
            // Validate inputs
            if (maxPeers < 1 || maxPeers > 32) {
                showError("Max peers must be between 1-32");
                return;
            }
            if (ttl < 60 || ttl > 86400) {
                showError("TTL must be between 60-86400 seconds");
                return;
            }
            
            // Execute command
            class_746 player = class_310.method_1551().field_1724;
            // Without a player or its field_3944, nothing is sent, no message appears and the
            // screen is not rebuilt.
            if (player != null && player.field_3944 != null) {
                // For example 4, 3600 and 25565 give "tunnel create 4 3600 25565", while a blank
                // port gives "tunnel create 4 3600".
                String cmd = mcPort > 0 
                    ? String.format("tunnel create %d %d %d", maxPeers, ttl, mcPort)
                    : String.format("tunnel create %d %d", maxPeers, ttl);
                
                player.field_3944.method_45730(cmd);
                // Reported as soon as the command is sent; the outcome is not checked here.
                showSuccess("Creating tunnel server...");
                
                // Re-initialize the screen after a short delay
                // The rebuild is queued on the client's tasks half a second later, off the client
                // thread, so that the widgets are laid out again from the session status after the
                // command has been sent; method_41843 clears the old widgets and calls method_25426.
                CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> class_310.method_1551().execute(this::method_41843));
            }
        } catch (NumberFormatException e) {
            showError("Invalid input values");
        }
    }
    
    /**
     * Reads the token via field_1774.method_1460, and on any Throwable from it falls back to the
     * AWT system clipboard as a string; a failure there leaves the token null.
     */
    private void connectFromClipboard() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
            String token = null;
            // Try the game clipboard first
            try {
                token = mc.field_1774.method_1460();
            } catch (Throwable t) {
                // Fallback to AWT Toolkit
                try {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    Object data = clipboard.getData(DataFlavor.stringFlavor);
                    token = data != null ? data.toString() : null;
                } catch (Exception e) {
                    // Ignore
                }
            }
            
            // Whitespace-only clipboard text counts as empty, and no command is sent.
            if (token == null || token.trim().isEmpty()) {
                showError("Clipboard is empty");
                return;
            }
            
            // Execute connect command
            mc.field_1724.field_3944.method_45730("tunnel connect " + token.trim());
            showSuccess("Connecting to host...");
            
            // Re-initialize the screen after a short delay
            CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> mc.execute(this::method_41843));
        } else {
            showError("Must be a player to connect");
        }
    }
    
    /**
     * Works only while manager.isHosting(); a failure from method_1455 falls back to the AWT
     * clipboard, and any error or null there ends in "Failed to copy token".
     */
    private void copyTokenToClipboard() {
        TunnelManager manager = TunnelManager.getInstance();
        if (manager.isHosting()) {
            String token = manager.getActiveServer().getConnectionToken();
            class_310 mc = class_310.method_1551();
            
            // Try the game clipboard first
            try {
                mc.field_1774.method_1455(token);
                showSuccess("Token copied to clipboard!");
            } catch (Throwable mcError) {
                // Fallback to AWT Toolkit
                try {
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    if (tk != null) {
                        Clipboard clipboard = tk.getSystemClipboard();
                        if (clipboard != null) {
                            clipboard.setContents(new StringSelection(token), null);
                            showSuccess("Token copied to clipboard!");
                            // Returning here skips the error message that follows the fallback
                            // block.
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
                showError("Failed to copy token");
            }
        } else {
            showError("Not hosting a server");
        }
    }
    
    private void stopSession() {
        // Stops through TunnelManager directly rather than by a command, and reports success
        // without checking the result.
        TunnelManager.getInstance().stopAll();
        showSuccess("Session stopped");
        // Rebuilding with method_41843 clears the stop/copy buttons and calls method_25426, which
        // chooses the create and connect controls from the status at that moment.
        class_310.method_1551().execute(this::method_41843); // Refresh screen
    }
    
    private void runDiagnostics() {
        // Each utility screen replaces this one through method_1507 and receives parent, not this
        // screen.
        class_310.method_1551().method_1507(new DiagnosticsScreen(parent));
    }
    
    private void openStatusScreen() {
        class_310.method_1551().method_1507(new TunnelStatusScreen(parent));
    }
    
    private void openAdvancedScreen() {
        class_310.method_1551().method_1507(new AdvancedStatusScreen(parent));
    }
    
    private void reloadConfig() {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && player.field_3944 != null) {
            // "Config reloaded" shows once the command is sent, not when a reload is confirmed;
            // without a player nothing happens.
            player.field_3944.method_45730("tunnel config reload");
            showSuccess("Config reloaded");
        }
    }
    
    private void showSuccess(String message) {
        statusMessage = "§a" + message;
        statusIsError = false;
        // A newer message replaces any older one and restarts the 100-tick countdown; showError
        // below does the same.
        statusMessageTimer = 100;
    }
    
    private void showError(String message) {
        statusMessage = "§c" + message;
        statusIsError = true;
        statusMessageTimer = 100;
    }
    
    /**
     * Uses 1024-based units with one decimal: 512 gives "512B", 1536 gives "1.5KB" and 5242880
     * gives "5.0MB"; the decimal mark follows the default locale of String.format, and negative
     * values fall into the "B" case.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }
    
    @Override
    public void method_25419() {
        // Both the Close button and method_25419 calls put parent back through
        // field_22787.method_1507.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
    
    @Override
    public void method_25393() {
        // The countdown runs once per call; after 100 calls the message stops being drawn.
        super.method_25393();
        // The status message lasts 100 ticks from showSuccess/showError
        if (statusMessageTimer > 0) statusMessageTimer--;
        // Update text fields
        if (maxPeersInput != null) maxPeersInput.method_1865();
        if (ttlInput != null) ttlInput.method_1865();
        if (portInput != null) portInput.method_1865();
    }
}
