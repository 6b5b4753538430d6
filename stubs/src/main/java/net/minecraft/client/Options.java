// Stand-in for Minecraft's client Options: the client settings the code reads (hide GUI).
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
}
