// Stand-in for Minecraft's ChunkMap: the chunk manager of one server level. The stand-in game keeps chunks loaded
// around players in its own tick; this holds the check that a mixin targets.
package net.minecraft.server.level;

public class ChunkMap {
    /** A player that loads no chunks around it: a spectator, under the host's default game rules. */
    private boolean m_140329_(ServerPlayer player) {
        return player.m_5833_();
    }
}
