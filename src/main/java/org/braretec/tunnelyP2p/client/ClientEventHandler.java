/*
 * Shows a one-time welcome text in chat after the client joins a world. onClientPlayerJoin starts
 * a background thread that sleeps for two seconds and then hands the real work to the minecraft
 * instance through execute. There, the TunnelConfig flag hasShownWelcomeMessage and the fields
 * field_1724, field_1687 and method_1576 are all checked before showWelcomeMessage sends its
 * lines. The flag is set and saved only after the message has gone out, so a join that fails any
 * check leaves the flag unset and the next join tries again. Any exception inside the queued task
 * is swallowed.
 */
package org.braretec.tunnelyP2p.client;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Handles client-side events.
 * Platform modules can call these methods from their event listeners.
 */
public class ClientEventHandler {
    
    /**
     * Called when a player joins a world/server on the client side.
     * Shows welcome message on first join.
     */
    public static void onClientPlayerJoin(class_310 minecraft) {
        // Wait a bit for the player to fully load before showing message
        new Thread(() -> {
            // If the sleep is interrupted, the exception is ignored and the task is queued early
            // instead of being dropped.
            try {
                Thread.sleep(2000); // 2 second delay
            } catch (InterruptedException ignored) {}
            
            // The config read, the field checks and the chat calls run in the task handed to
            // minecraft.execute, not on this short-lived background thread.
            minecraft.execute(() -> {
                try {
                    TunnelConfig config = TunnelConfig.getInstance();
                    if (!config.hasShownWelcomeMessage && minecraft.field_1724 != null) {
                        // Only show while in a world hosted by the integrated server
                        if (minecraft.field_1687 != null && minecraft.method_1576() != null) {
                            // All four conditions must hold; if method_1576 is null at this
                            // moment, nothing is shown or saved, and the flag stays false for a
                            // later join.
                            showWelcomeMessage(minecraft);
                            // Setting the flag after showWelcomeMessage means that an exception
                            // thrown while sending lines skips both the flag and the save, leaving
                            // the message pending.
                            config.hasShownWelcomeMessage = true;
                            // Persists the flag so that the message stays suppressed on later
                            // joins, not just for this session.
                            config.save();
                        }
                    }
                } catch (Exception ignored) {
                    // Silently fail - don't crash the mod if message fails
                }
            });
        }).start();
    }
    
    /**
     * Sends a fixed sequence of chat lines through field_1724.method_7353, each with false as the
     * second argument. The two styled lines carry hover texts, and the tip line also carries a
     * class_2558 holding "/tunnel ".
     */
    private static void showWelcomeMessage(class_310 minecraft) {
        // Repeats the caller's null check, because each line below dereferences field_1724.
        if (minecraft.field_1724 == null) return;
        
        // Blank line before message
        minecraft.field_1724.method_7353(class_2561.method_43470(""), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("§b§l      Welcome to Tunnely P2P!"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470(""), false);
        
        // Keybind info
        class_2561 keyMessage = class_2561.method_43470("§7Press §e§l[U] §7to open the §bTunnely Management Screen")
                .method_10862(class_2583.field_24360.method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470("§7You can also use §f/tunnel §7commands\n§7or change the keybind in Controls")
                )));
        minecraft.field_1724.method_7353(keyMessage, false);
        
        minecraft.field_1724.method_7353(class_2561.method_43470(""), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("§7Features:"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("§8• §aCreate P2P tunnels §7for your singleplayer worlds"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("§8• §aConnect to friends §7without port forwarding"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470("§8• §aNetwork diagnostics §7and troubleshooting tools"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470(""), false);
        
        // The trailing space in "/tunnel " is part of the string given to class_2558 with
        // field_11745, and the hover text describes it as typing the command.
        class_2561 commandHint = class_2561.method_43470("§7Tip: Use §f/tunnel help §7for all commands")
                .method_10862(class_2583.field_24360
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11745,
                                "/tunnel "
                        ))
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("§7Click to type /tunnel command")
                        ))
                );
        minecraft.field_1724.method_7353(commandHint, false);
        minecraft.field_1724.method_7353(class_2561.method_43470("\u00a7b\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
        minecraft.field_1724.method_7353(class_2561.method_43470(""), false);
    }
}
