/*
 * Screen that runs NetworkDiagnostics.runDiagnostics on a background thread and draws the
 * resulting report in a clipped, scrollable column. The result is swapped in through
 * field_22787.execute. Each render clips to the band between TOP_MARGIN and the height minus
 * BOTTOM_MARGIN, draws the report offset by scrollOffset, and measures the drawn height. From that
 * height it derives maxScroll and clamps scrollOffset. The mouse wheel and the arrow, page, Home
 * and End keys move scrollOffset, but only once a render has found maxScroll above zero. Refresh
 * reruns the diagnostics, and Close restores the parent screen.
 */
package org.braretec.tunnelyP2p.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics;

/**
 * GUI screen for displaying network diagnostics.
 */
public class DiagnosticsScreen extends class_437 {
    
    private final class_437 parent;
    /**
     * Stays null until a run completes; a completed run that yields null makes render show the
     * failure message.
     */
    private NetworkDiagnostics.DiagnosticReport report;
    /**
     * Starts true, so the first init triggers a run, and render shows the loading text instead of
     * the report while it is true.
     */
    private boolean isLoading = true;
    
    private class_4185 closeButton;
    private class_4185 refreshButton;
    
    // Scrolling support
    private int scrollOffset = 0;
    /**
     * Recomputed at the end of every render with content, so the scroll handlers act on the value
     * from the previous frame.
     */
    private int maxScroll = 0;
    private int contentHeight = 0;
    private static final int TOP_MARGIN = 35;
    private static final int BOTTOM_MARGIN = 45;
    
    public DiagnosticsScreen(class_437 parent) {
        super(class_2561.method_43470("Network Diagnostics"));
        this.parent = parent;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int buttonWidth = 100;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        
        // Bottom buttons
        this.closeButton = class_4185.method_46430(class_2561.method_43470("Close"), button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - buttonWidth - buttonSpacing, this.field_22790 - 30, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.closeButton);
        
        this.refreshButton = class_4185.method_46430(class_2561.method_43470("§6Refresh"), button -> runDiagnostics())
                .method_46434(this.field_22789 / 2 + buttonSpacing, this.field_22790 - 30, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.refreshButton);
        
        // Run diagnostics if no report has been loaded yet
        if (isLoading) {
            // When init runs again after a report has arrived, isLoading is false and the existing
            // report is kept instead of starting a new run.
            runDiagnostics();
        }
    }
    
    private void runDiagnostics() {
        isLoading = true;
        // Resetting the offset makes a refreshed report start at its top.
        scrollOffset = 0;
        
        new Thread(() -> {
            NetworkDiagnostics.DiagnosticReport newReport = NetworkDiagnostics.runDiagnostics();
            
            // Report and isLoading are assigned together in the task given to field_22787.execute,
            // so render sees the new report and the cleared flag at the same time.
            this.field_22787.execute(() -> {
                this.report = newReport;
                this.isLoading = false;
            });
        }).start();
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);
        
        int centerX = this.field_22789 / 2;
        int lineHeight = 11;
        int startY = 20;
        
        // Title
        graphics.method_25300(this.field_22793, "§b§lNetwork Diagnostics", centerX, startY, 0xFFFFFF);
        
        // While loading, only the title, the two status lines and the widgets are drawn; the
        // scroll state is left untouched.
        if (isLoading) {
            graphics.method_25300(this.field_22793, "§eRunning diagnostics...", centerX, startY + 40, 0xFFFFFF);
            graphics.method_25300(this.field_22793, "§7This may take a few seconds", centerX, startY + 52, 0xAAAAAA);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            return;
        }
        
        if (report == null) {
            graphics.method_25300(this.field_22793, "§cFailed to run diagnostics", centerX, startY + 40, 0xFF5555);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            return;
        }
        
        // Calculate viewport area for scrolling
        int viewportTop = TOP_MARGIN;
        int viewportBottom = this.field_22790 - BOTTOM_MARGIN;
        int viewportHeight = viewportBottom - viewportTop;
        
        // Enable scissor for clipping
        graphics.method_44379(0, viewportTop, this.field_22789, viewportBottom);
        
        // Content begins at the viewport top and moves up by the scroll offset; an offset of 50
        // starts drawing at y = -15, and the scissor hides what lies above 35.
        int actualStartY = viewportTop - scrollOffset;
        
        // Render content and measure its total height (to determine scrollability)
        contentHeight = renderDiagnostics(graphics, centerX, actualStartY, lineHeight);
        
        // Disable scissor
        graphics.method_44380();
        
        // Update scroll limits
        maxScroll = Math.max(0, contentHeight - viewportHeight + 20); // +20 for padding
        // Clamps an offset left over from a longer report or a larger window back into the range 0
        // to maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        
        // Draw scroll indicators if content is scrollable
        if (maxScroll > 0) {
            // Drawn after the scissor is disabled, so the indicators and scroll bar are not
            // clipped.
            renderScrollIndicators(graphics, viewportTop, viewportBottom);
        }
        
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws every section with labels at centerX - 180 and values 100 pixels to their right,
     * advancing y by lineHeight plus small gaps. It returns the distance travelled, which render
     * uses as contentHeight, so every line added here must also advance y.
     */
    private int renderDiagnostics(class_332 graphics, int centerX, int startY, int lineHeight) {
        int y = startY;
        int leftCol = centerX - 180;
        
        // IP Section
        graphics.method_25303(this.field_22793, "§e§lIP Information", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        graphics.method_25303(this.field_22793, "§7Local IPv4:", leftCol, y, 0xAAAAAA);
        graphics.method_25303(this.field_22793, "§f" + (report.localIP != null ? report.localIP : "Unknown"), leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.method_25303(this.field_22793, "§7Public IPv4:", leftCol, y, 0xAAAAAA);
        graphics.method_25303(this.field_22793, "§f" + (report.publicIP != null ? report.publicIP : "Unknown"), leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        // IPv6 (truncate if too long)
        graphics.method_25303(this.field_22793, "§7Local IPv6:", leftCol, y, 0xAAAAAA);
        String ipv6Display = report.localIPv6 != null ? truncateIPv6(report.localIPv6) : "Not available";
        graphics.method_25303(this.field_22793, "§f" + ipv6Display, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.method_25303(this.field_22793, "§7Public IPv6:", leftCol, y, 0xAAAAAA);
        String pubIPv6Display = report.publicIPv6 != null ? truncateIPv6(report.publicIPv6) : "Not available";
        graphics.method_25303(this.field_22793, "§f" + pubIPv6Display, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        if (report.hasPublicIPv6) {
            graphics.method_25303(this.field_22793, "§a⚡ IPv6 Available - NAT bypass possible!", leftCol, y, 0x55FF55);
            y += lineHeight + 2;
        }
        
        y += 2;
        
        // Connectivity Section
        graphics.method_25303(this.field_22793, "§e§lConnectivity", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        graphics.method_25303(this.field_22793, "§7Internet (IPv4):", leftCol, y, 0xAAAAAA);
        String inet4 = report.hasInternet ? "§a✓ Connected" : "§c✗ No connection";
        graphics.method_25303(this.field_22793, inet4, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.method_25303(this.field_22793, "§7Internet (IPv6):", leftCol, y, 0xAAAAAA);
        String inet6 = report.hasIPv6Internet ? "§a✓ Connected" : "§c✗ No connection";
        graphics.method_25303(this.field_22793, inet6, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        // NAT & Firewall Section
        graphics.method_25303(this.field_22793, "§e§lNAT & Firewall", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        graphics.method_25303(this.field_22793, "§7NAT Type:", leftCol, y, 0xAAAAAA);
        String natStatus = report.behindNAT ? "§e⚠ Behind NAT" : "§a✓ Direct";
        graphics.method_25303(this.field_22793, natStatus, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        if (report.natType != null) {
            graphics.method_25303(this.field_22793, "§7NAT Category:", leftCol, y, 0xAAAAAA);
            graphics.method_25303(this.field_22793, "§f" + report.natType.getDescription(), leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
        }
        
        // STUN Information
        if (report.stunOk && report.mappedPublicIP != null) {
            graphics.method_25303(this.field_22793, "§7STUN Mapping:", leftCol, y, 0xAAAAAA);
            graphics.method_25303(this.field_22793, "§f" + report.mappedPublicIP + ":" + report.mappedPublicPort, leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            graphics.method_25303(this.field_22793, "§7Port Preserving:", leftCol, y, 0xAAAAAA);
            graphics.method_25303(this.field_22793, report.stunPortPreserving ? "§aYes" : "§cNo", leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            graphics.method_25303(this.field_22793, "§7Varies Across Servers:", leftCol, y, 0xAAAAAA);
            graphics.method_25303(this.field_22793, report.stunMappingVaries ? "§eYes" : "§aNo", leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            graphics.method_25303(this.field_22793, "§7STUN Reachability:", leftCol, y, 0xAAAAAA);
            // With stunSuccessful 3, stunTotal 4 and stunReliability 0.75, this yields "3/4
            // (75%)".
            String reliability = String.format("%d/%d (%.0f%%)", 
                report.stunSuccessful, report.stunTotal, report.stunReliability * 100);
            graphics.method_25303(this.field_22793, "§f" + reliability, leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
        } else if (report.behindNAT) {
            graphics.method_25303(this.field_22793, "§7STUN:", leftCol, y, 0xAAAAAA);
            graphics.method_25303(this.field_22793, "§cNo response (UDP blocked?)", leftCol + 100, y, 0xFF5555);
            y += lineHeight;
        }
        
        graphics.method_25303(this.field_22793, "§7UPnP:", leftCol, y, 0xAAAAAA);
        String upnp = report.upnpAvailable ? "§a✓ Available" : "§c✗ Not available";
        graphics.method_25303(this.field_22793, upnp, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.method_25303(this.field_22793, "§7Firewall:", leftCol, y, 0xAAAAAA);
        String firewall = report.firewallDetected ? "§e⚠ Detected" : "§a✓ None detected";
        graphics.method_25303(this.field_22793, firewall, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        // Available ports (show first few)
        if (!report.availablePorts.isEmpty()) {
            graphics.method_25303(this.field_22793, "§7Available Ports:", leftCol, y, 0xAAAAAA);
            StringBuilder ports = new StringBuilder();
            // Lists at most the first five ports, comma-separated.
            for (int i = 0; i < Math.min(5, report.availablePorts.size()); i++) {
                if (i > 0) ports.append(", ");
                ports.append(report.availablePorts.get(i));
            }
            graphics.method_25303(this.field_22793, "§f" + ports.toString(), leftCol + 100, y, 0xFFFFFF);
            y += lineHeight + 4;
        }
        
        y += 4;
        
        // Recommendation
        graphics.method_25303(this.field_22793, "§6§lRecommendation", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        String recommendation = report.getRecommendation();
        // Wraps at 50 characters, counting the § colour codes if the recommendation contains any.
        String[] lines = wrapText(recommendation, 50);
        for (String line : lines) {
            graphics.method_25303(this.field_22793, "§7" + line, leftCol, y, 0xAAAAAA);
            y += lineHeight;
        }
        
        // Return total content height
        return y - startY;
    }
    
    /**
     * Truncate IPv6 address for display.
     */
    private String truncateIPv6(String ipv6) {
        // IPv6 addresses are 32-39 chars with colons (e.g., 2001:db8:85a3:0000:0000:8a2e:0370:7334)
        // If longer than 35 chars, truncate with "..."
        if (ipv6.length() > 35) {
            // Keeps 32 characters and adds "...", so a 39-character address is shown as 35
            // characters.
            return ipv6.substring(0, 32) + "...";
        }
        return ipv6;
    }
    
    private String[] wrapText(String text, int maxLength) {
        // Text that already fits is returned as one line without splitting on spaces.
        if (text.length() <= maxLength) {
            return new String[]{text};
        }
        
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        List<String> lines = new ArrayList<>();
        
        for (String word : words) {
            // The +1 reserves room for a joining space, even before the first word. With maxLength
            // 10, "aa bbb cccc dd" becomes "aa bbb" and "cccc dd", because adding cccc would need
            // 6 + 4 + 1 = 11.
            if (current.length() + word.length() + 1 <= maxLength) {
                if (current.length() > 0) {
                    current.append(" ");
                }
                current.append(word);
            } else {
                if (current.length() > 0) {
                    lines.add(current.toString());
                    // The overflowing word starts the next line even if it alone exceeds
                    // maxLength, so a returned line can be longer than the limit.
                    current = new StringBuilder(word);
                } else {
                    // Word itself is too long
                    lines.add(word);
                }
            }
        }
        
        // Flushes the last partial line, which the loop only emits when the next word overflows.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        
        return lines.toArray(new String[0]);
    }
    
    /**
     * Render scroll indicators when content is scrollable.
     */
    private void renderScrollIndicators(class_332 graphics, int viewportTop, int viewportBottom) {
        int centerX = this.field_22789 / 2;
        int indicatorWidth = 200;
        
        // Top indicator
        if (scrollOffset > 0) {
            graphics.method_25300(this.field_22793, "§7▲ Scroll up for more", centerX, viewportTop + 2, 0xAAAAAA);
        }
        
        // Bottom indicator
        if (scrollOffset < maxScroll) {
            graphics.method_25300(this.field_22793, "§7▼ Scroll down for more", centerX, viewportBottom - 12, 0xAAAAAA);
        }
        
        // Draw scroll bar on right side
        if (maxScroll > 0) {
            int scrollBarHeight = viewportBottom - viewportTop;
            int scrollBarX = this.field_22789 - 8;
            int scrollBarY = viewportTop;
            
            // Background
            graphics.method_25294(scrollBarX, scrollBarY, scrollBarX + 4, scrollBarY + scrollBarHeight, 0x80000000);
            
            // Calculate thumb position and size
            int thumbHeight = Math.max(20, scrollBarHeight * scrollBarHeight / (scrollBarHeight + maxScroll));
            // Places the thumb proportionally in the free track; with offset 80 of 160 and an
            // 80-pixel thumb, it sits 40 pixels below the bar top.
            int thumbY = scrollBarY + (int)((float)scrollOffset / maxScroll * (scrollBarHeight - thumbHeight));
            
            // Draw thumb
            graphics.method_25294(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbHeight, 0xFF888888);
        }
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        if (maxScroll > 0) {
            // Invert delta so mouse wheel up scrolls up
            int scrollAmount = (int)(delta * -15);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + scrollAmount));
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (maxScroll > 0) {
            // Arrows move 15 pixels, Page Up and Page Down move 60, and Home and End jump to the
            // limits. Other keys, and all keys when nothing scrolls, fall through to super.
            switch (keyCode) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_UP:
                    scrollOffset = Math.max(0, scrollOffset - 15);
                    return true;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN:
                    scrollOffset = Math.min(maxScroll, scrollOffset + 15);
                    return true;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP:
                    scrollOffset = Math.max(0, scrollOffset - 60);
                    return true;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN:
                    scrollOffset = Math.min(maxScroll, scrollOffset + 60);
                    return true;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME:
                    scrollOffset = 0;
                    return true;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_END:
                    scrollOffset = maxScroll;
                    return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void method_25419() {
        // Closing swaps in the screen passed to the constructor instead of clearing the screen.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        // Don't pause the game while this screen is open
        return false;
    }
}
