package org.braretec.tunnelyP2p.gui;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.TunnelServer;

/**
 * The status screen plus, while hosting, the host session's own facts.
 */
public class AdvancedStatusScreen extends TunnelStatusScreen {
    
    public AdvancedStatusScreen(class_437 parent) {
        super(parent, "Advanced Tunnel Status");
    }
    
    @Override
    protected int renderStatus(class_332 graphics, int x, int y) {
        y = super.renderStatus(graphics, x, y);
        // Null when not hosting, including a session that ended after the status was read.
        TunnelServer server = TunnelManager.getInstance().getActiveServer();
        if (server == null) {
            return y;
        }
        y = line(graphics, "§e§lHost Session", x, y + 6);
        y = line(graphics, "§7Listening port: §f" + server.getBindPort(), x, y);
        y = line(graphics, "§7Forwarding to: §f" + server.getMinecraftHost() + ":" + server.getMinecraftPort(), x, y);
        y = line(graphics, "§7Max peers: §f" + server.getMaxPeers(), x, y);
        return line(graphics, "§7Time left: §f" + server.getSecondsRemaining() + "s", x, y);
    }
}
