// Stand-in for Mine Mine no Mi's NightmareSoldierEntity: a summoned soldier whose texture is sent in its spawn data.
package xyz.pixelatedw.mineminenomi.entities.mobs.abilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class NightmareSoldierEntity extends Mob {
    private ResourceLocation currentTexture;

    public NightmareSoldierEntity(EntityType<? extends NightmareSoldierEntity> type, Level level) {
        super(type, level);
    }

    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.currentTexture.toString());
    }
}
