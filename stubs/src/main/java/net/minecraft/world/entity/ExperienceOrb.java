// Stand-in for Minecraft's ExperienceOrb: an entity carrying experience points.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /**
     * The value argument is ignored here, while Minecraft's orb keeps it.
     */
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
    }

    public static void m_147082_(ServerLevel level, Vec3 position, int amount) {
        if (amount > 0) level.m_7967_(new ExperienceOrb(level, position.f_82479_, position.f_82480_, position.f_82481_, amount));
    }
}
