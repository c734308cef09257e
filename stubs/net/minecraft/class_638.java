package net.minecraft;

/** Stand-in for Minecraft's ClientWorld: the launcher sets one while a world is entered. */
public class class_638 {
}
