// Stand-in for Minecraft's NbtAccounter: caps the bytes and nesting depth of NBT being read.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;
    private int depth;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    void account(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }

    void push() {
        if (++depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
    }

    void pop() {
        depth--;
    }
}
