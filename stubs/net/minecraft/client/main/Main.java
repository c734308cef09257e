/*
 * Runs the mod without a game window or game loop: it creates each entrypoint by reflection and
 * runs the main ones before the client ones, fires both command registration events once, then
 * acts on one input line at a time. A line starting with a slash goes to the player's network
 * handler, while any other line is matched on its first word, and an exception ends only that
 * line.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.platform.Platform;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's launcher: does the host's part and no more. It starts the entrypoints
 * named in fabric.mod.json, fires the command registration events, then reads one line at a time
 * from standard input (see README.md for the lines). Every chat line, command feedback and error
 * goes to standard output as one line, with a click event's action and value and a hover text.
 */
public final class Main {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private Main() {}

    public static void print(class_2561 text) {
        StringBuilder line = new StringBuilder(text.getString());
        class_2558 click = text.method_10866().method_10970();
        if (click != null) {
            line.append(" [click ").append(click.method_10845().method_10846()).append(": ").append(click.method_10844()).append(']');
        }
        class_2568 hover = text.method_10866().method_10969();
        if (hover != null) {
            line.append(" [hover: ").append(hover.method_10891(class_2568.class_5247.field_24342).getString().replace("\n", " / ")).append(']');
        }
        OUT.println(line);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get("");
        String username = "Player";
        // Only the --gameDir and --username pairs are read and any other option is skipped,
        // whereas the game's own launcher parses many more options.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Paths.get(args[i + 1]);
            if (args[i].equals("--username")) username = args[i + 1];
        }
        Platform.setGameFolder(gameDir);
        // The screen size is fixed here, where the game takes it from its window.
        class_310 client = new class_310(427, 240);
        class_2170 serverCommands = new class_2170();
        CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
            Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String side : new String[] {"main", "client"}) {
            for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(side)) {
                Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                if (entrypoint instanceof ModInitializer main) main.onInitialize();
                else ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
        class_7157 registryAccess = new class_7157() {};
        CommandRegistrationCallback.EVENT.invoker().register(serverCommands.method_9235(), registryAccess, class_2170.class_5364.field_25421);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, registryAccess);

        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Time advances only through key, tick and wait lines, whereas the game's loop ticks on
        // its own.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            class_437 screen = client.field_1755;
            try {
                if (line.startsWith("/")) {
                    if (client.field_1724 == null) throw new IllegalStateException("join a world first");
                    client.field_1724.field_3944.method_45730(line.substring(1));
                    continue;
                }
                switch (words[0]) {
                    case "join" -> {
                        class_1132 server = new class_1132(serverCommands);
                        class_634 handler = new class_634(clientCommands, server, new class_3222(uuid, username));
                        client.field_1766 = server;
                        client.field_1687 = new class_638();
                        client.field_1724 = new class_746(handler, uuid);
                        OUT.println("joined a singleplayer world as " + username);
                        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() {}, client);
                    }
                    case "console" -> {
                        if (client.field_1766 == null) throw new IllegalStateException("join a world first");
                        serverCommands.method_44252(new class_2168(client.field_1766, null), arg);
                    }
                    case "key" -> {
                        int code = keyCode(arg);
                        for (class_304 key : KeyBindingHelper.REGISTERED) {
                            if (key.getCode() == code) {
                                OUT.println("pressed " + key.method_1431());
                                key.press();
                            }
                        }
                        tick(client);
                    }
                    case "tick" -> {
                        for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--) tick(client);
                    }
                    case "wait" -> {
                        long end = System.currentTimeMillis() + Long.parseLong(arg);
                        while (System.currentTimeMillis() < end) {
                            tick(client);
                            Thread.sleep(10);
                        }
                    }
                    case "clipboard" -> {
                        if (arg.isEmpty()) OUT.println("clipboard: " + client.field_1774.method_1460());
                        else client.field_1774.method_1455(arg);
                    }
                    case "screen" -> {
                        if (screen == null) {
                            OUT.println("screen: none");
                            continue;
                        }
                        OUT.println("screen: " + screen.method_25440().getString());
                        screen.method_25394(new class_332(OUT), 0, 0, 0f);
                        for (Object child : screen.method_25396()) OUT.println("  " + child);
                    }
                    case "click" -> {
                        class_4185 button = (class_4185) screen.method_25396().stream()
                            .filter(c -> c instanceof class_4185 b && b.method_25369().getString().contains(arg))
                            .findFirst().orElseThrow(() -> new IllegalStateException("no button " + arg));
                        button.method_25306();
                    }
                    case "type" -> {
                        String[] field = arg.split(" ", 2);
                        ((class_342) screen.method_25396().stream().filter(c -> c instanceof class_342)
                            .skip(Integer.parseInt(field[0]) - 1).findFirst().orElseThrow())
                            .method_1852(field.length > 1 ? field[1] : "");
                    }
                    case "scroll" -> screen.method_25401(0, 0, Double.parseDouble(arg));
                    case "press" -> screen.method_25404(keyCode(arg), 0, 0);
                    case "esc" -> screen.method_25419();
                    case "quit" -> System.exit(0);
                    default -> throw new IllegalArgumentException("unknown line");
                }
            } catch (Exception e) {
                OUT.println("launcher: " + line + ": " + e);
            }
        }
        System.exit(0);
    }

    // GLFW's constants are inlined when compiled: reading them by reflection would load its native library
    private static int keyCode(String name) {
        if (name.length() == 1) return name.charAt(0); // GLFW_KEY_A to Z and 0 to 9 are their ASCII codes
        return switch (name) {
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "PAGE_UP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGE_DOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    // One client tick: queued tasks, the end-of-tick event, the screen's tick
    private static void tick(class_310 client) {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        // Here the screen ticks after the end-of-tick event, whereas the game ticks its screen
        // inside its client tick, before that event fires.
        if (client.field_1755 != null) client.field_1755.method_25393();
    }
}
