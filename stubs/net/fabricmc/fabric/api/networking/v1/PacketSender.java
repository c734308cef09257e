package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender: a type only, as no caller sends packets. */
public interface PacketSender {
}
