package net.minecraft;

/** Stand-in for Minecraft's TextRenderer: a type only, nothing is measured or drawn. */
public class class_327 {
}
