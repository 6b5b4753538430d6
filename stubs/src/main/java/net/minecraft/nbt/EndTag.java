// Stand-in for Minecraft's EndTag: the NBT terminator.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return 0;
    }

    @Override
    public EndTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
