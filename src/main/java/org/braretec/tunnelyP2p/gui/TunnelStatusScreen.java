package org.braretec.tunnelyP2p.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;

/**
 * GUI screen showing what /tunnel status says, read afresh from TunnelManager on every frame.
 */
public class TunnelStatusScreen extends class_437 {
    
    /**
     * Screen restored by method_25419; it is passed to method_1507 as given.
     */
    private final class_437 parent;
    private final String heading;
    
    public TunnelStatusScreen(class_437 parent) {
        this(parent, "Tunnel Status");
    }
    
    protected TunnelStatusScreen(class_437 parent, String heading) {
        super(class_2561.method_43470(heading));
        this.parent = parent;
        this.heading = heading;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        // Button is 100 px wide, centred by starting 50 px left of the middle, and 30 px above the
        // bottom edge; for a width of 427 it starts at x 163.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20)
                .method_46431());
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);
        int centerX = this.field_22789 / 2;
        graphics.method_25300(this.field_22793, "§b§l" + heading, centerX, 20, 0xFFFFFF);
        // 150 px left of centre leaves room for the longest line, the inactive hint.
        renderStatus(graphics, centerX - 150, 45);
        // Called after the status text so the Close button is drawn over it.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws the lines of /tunnel status from x, y and returns the y below the last one.
     */
    protected int renderStatus(class_332 graphics, int x, int y) {
        TunnelManager manager = TunnelManager.getInstance();
        TunnelManager.SessionStatus status = manager.getStatus();
        
        // Inactive sessions get exactly two lines, so the returned y is the start y plus 24.
        if (!status.active) {
            y = line(graphics, "§7Mode: §cInactive", x, y);
            return line(graphics, "§7Use §f/tunnel create §7to host or §f/tunnel connect §7to join.", x, y);
        }
        
        // The constant comes first in the comparison so a null mode matches neither branch; then
        // nothing is drawn and y comes back unchanged.
        if ("host".equals(status.mode)) {
            y = line(graphics, "§7Mode: §aHost", x, y);
            y = line(graphics, "§7Connected Peers: §f" + status.peerCount, x, y);
            // The peer list is read separately from peerCount, so the "Peers:" heading depends on
            // the count while the rows come from getConnectedPeers.
            if (status.peerCount > 0) {
                y = line(graphics, "§7Peers:", x, y);
                for (PeerConnection peer : manager.getConnectedPeers()) {
                    // Each row shows that peer's sent bytes after the up arrow and received bytes
                    // after the down arrow, both through formatBytes; one 13-byte echo gives "(↑
                    // 13B ↓ 13B)".
                    y = line(graphics, String.format("  §f%s §7(↑ %s ↓ %s)", peer.getPeerName(),
                            TunnelyManagementScreen.formatBytes(peer.getBytesSent()), TunnelyManagementScreen.formatBytes(peer.getBytesReceived())), x, y);
                }
            }
        } else if ("client".equals(status.mode)) {
            y = line(graphics, "§7Mode: §aClient", x, y);
            y = line(graphics, "§7Connected to: §f" + status.hostName, x, y);
            y = line(graphics, "§7Local proxy: §flocalhost:" + status.localPort, x, y);
            y = line(graphics, "§7Data sent: §f" + TunnelyManagementScreen.formatBytes(status.bytesSent), x, y);
            y = line(graphics, "§7Data received: §f" + TunnelyManagementScreen.formatBytes(status.bytesReceived), x, y);
        }
        return y;
    }
    
    /**
     * Draws one line of text and returns the y of the next line.
     */
    protected int line(class_332 graphics, String text, int x, int y) {
        graphics.method_25303(this.field_22793, text, x, y, 0xFFFFFF);
        // Fixed 12 px step: starting at 45, the five client lines end at 105.
        return y + 12;
    }
    
    @Override
    public void method_25419() {
        // Closing returns to parent instead of clearing the screen.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
}
