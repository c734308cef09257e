/*
 * Client entry point that wires three hooks in onInitializeClient. The first is a key binding,
 * defaulting to GLFW key U, that is polled at the end of every client tick and opens
 * TunnelyManagementScreen when no screen is shown. The second is a join listener that forwards to
 * ClientEventHandler.onClientPlayerJoin. The third is a client command, "tunnelclient paste", that
 * reads the clipboard and sends "tunnel connect <text>" through field_3944.method_45730. The
 * static openManagementScreenKey is assigned before the tick listener that reads it is registered.
 */
package org.braretec.tunnelyP2p.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.braretec.tunnelyP2p.client.ClientEventHandler;
import org.braretec.tunnelyP2p.gui.TunnelyManagementScreen;

public final class TunnelyP2pFabricClient implements ClientModInitializer {
    // Keybind to open Tunnely Management Screen
    private static class_304 openManagementScreenKey;
    
    @Override
    public void onInitializeClient() {
        // Register keybind (default: U key)
        openManagementScreenKey = KeyBindingHelper.registerKeyBinding(
            new class_304(
                "key.tunnelyp2p.open_management",
                org.lwjgl.glfw.GLFW.GLFW_KEY_U,
                "category.tunnelyp2p"
            )
        );
        
        // Handle keybind press
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Calls method_1436 until it returns false, so every press recorded since the last
            // tick is consumed here. A press that arrives while field_1755 is non-null is used up
            // without opening anything.
            while (openManagementScreenKey.method_1436()) {
                // Only open if no screen is currently open
                if (client.field_1755 == null) {
                    // The management screen is given null as its argument.
                    client.method_1507(new TunnelyManagementScreen(null));
                }
            }
        });
        
        // Show welcome message on first join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ClientEventHandler.onClientPlayerJoin(client);
        });
        
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Client-side helper that runs "tunnel connect" with the clipboard contents
            dispatcher.register(ClientCommandManager.literal("tunnelclient")
                .then(ClientCommandManager.literal("paste")
                    .executes(ctx -> {
                            var mc = class_310.method_1551();
                            // Returns 0 with no chat feedback when field_1724 or its field_3944 is
                            // missing, since both are needed to report and to send.
                            if (mc.field_1724 == null || mc.field_1724.field_3944 == null) return 0;
                            
                            String s = null;
                            // Any Throwable from the clipboard read leaves s null, which the check
                            // below reports as an empty or unavailable clipboard.
                            try { 
                                s = mc.field_1774.method_1460(); 
                            } catch (Throwable ignored) {}
                            
                            if (s == null || s.trim().isEmpty()) {
                                mc.field_1724.method_7353(
                                    class_2561.method_43470("§cClipboard empty or unavailable"), 
                                    false
                                );
                                return 0;
                            }
                            
                            // Trimming strips surrounding whitespace and newlines, so clipboard
                            // text "  abc\n" becomes "tunnel connect abc".
                            s = s.trim();
                            // Execute the command
                            mc.field_1724.field_3944.method_45730("tunnel connect " + s);
                            // Returns 1 after handing the command to field_3944; success of the
                            // connect itself is not known here.
                            return 1;
                    })
                )
            );
        });
    }
}
