// Stand-in for Minecraft's Explosion: an explosion at a point, its exploding entity and the blocks it would destroy.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

public class Explosion {
    private final Level level;
    private final Entity exploder;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity exploder, double x, double y, double z, float radius) {
        this.level = level;
        this.exploder = exploder;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Unlike Minecraft's rays weighed by blast resistance, this takes every
                    // non-air, fluid-free block within radius of the floored centre.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    if (!level.m_8055_(pos).m_60795_() && level.m_8055_(pos).m_60819_().m_76178_()) toBlow.add(pos);
                }
            }
        }
    }

    public Entity getExploder() {
        return exploder;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public void finalizeExplosion() {
        // Only sets air here; unlike Minecraft, nothing drops.
        for (BlockPos pos : toBlow) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public String toString() {
        return "Explosion[" + x + ", " + y + ", " + z + " r=" + radius + "]";
    }
}
