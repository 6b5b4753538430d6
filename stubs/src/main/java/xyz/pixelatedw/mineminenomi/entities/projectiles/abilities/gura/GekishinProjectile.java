// Stand-in for Mine Mine no Mi's GekishinProjectile: a Gura Gura shockwave projectile that fades after its lifetime.
package xyz.pixelatedw.mineminenomi.entities.projectiles.abilities.gura;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class GekishinProjectile extends Projectile {
    private final int maxLife;
    private int life;

    public GekishinProjectile(EntityType<? extends GekishinProjectile> type, Level level, int maxLife) {
        super(type, level);
        this.maxLife = maxLife;
    }

    public Entity getOwner() {
        return this.m_19749_();
    }

    public void onTickEvent() {
        if (++this.life >= this.maxLife) {
            this.m_146870_();
        }
    }
}
