package org.braretec.tunnelyP2p.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.braretec.tunnelyP2p.commands.TunnelCommands;

/**
 * Common entrypoint: the /tunnel commands are registered on the server's dispatcher whenever the
 * server builds its commands.
 */
public final class TunnelyP2pFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            TunnelCommands.register(dispatcher));
    }
}
