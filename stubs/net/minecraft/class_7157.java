package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess: a type only. */
public interface class_7157 {
}
