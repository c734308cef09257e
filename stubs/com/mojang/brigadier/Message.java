// Stand-in for Mojang's Brigadier: Message, a piece of text (Minecraft's Text extends it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
