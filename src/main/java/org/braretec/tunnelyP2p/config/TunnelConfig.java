package org.braretec.tunnelyP2p.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

/**
 * Settings kept in config/tunnelyp2p.json. getInstance reads the file on every call, so an edit
 * to the file takes effect at once; a missing or unreadable file is replaced by the defaults.
 */
public class TunnelConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean hasShownWelcomeMessage = false;
    public boolean showTokenInChat = true;
    public boolean debug = false;
    // Address that peers dial to reach this host; empty uses the local IPv4
    public String advertisedHost = "";
    // host:port entries asked for this machine's public mapping
    public List<String> stunServers = new ArrayList<>(List.of("stun.l.google.com:19302", "stun.cloudflare.com:3478"));
    // host:port reached over TCP to tell whether the internet is reachable
    public String internetCheckHost = "one.one.one.one:443";
    // host:port that the UPnP gateway search (SSDP M-SEARCH) is sent to
    public String upnpDiscoveryAddress = "239.255.255.250:1900";

    private static Path file() {
        return Platform.getConfigFolder().resolve("tunnelyp2p.json");
    }

    public static TunnelConfig getInstance() {
        try (Reader reader = Files.newBufferedReader(file())) {
            TunnelConfig config = GSON.fromJson(reader, TunnelConfig.class);
            if (config != null) return config;
        } catch (Exception ignored) {
            // Missing or unreadable: fall through to the defaults
        }
        TunnelConfig defaults = new TunnelConfig();
        defaults.save();
        return defaults;
    }

    public void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void resetToDefaults() {
        new TunnelConfig().save();
    }
}
