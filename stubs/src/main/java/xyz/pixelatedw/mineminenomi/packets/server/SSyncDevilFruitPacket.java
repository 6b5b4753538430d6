// Stand-in for Mine Mine no Mi's SSyncDevilFruitPacket: the Devil Fruit an entity holds, as sent to a client.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;

public class SSyncDevilFruitPacket {
    private final UUID entity;
    private final ResourceLocation devilFruit;

    public SSyncDevilFruitPacket(Player player, IDevilFruit data) {
        this.entity = player.m_20148_();
        this.devilFruit = data.getDevilFruit().orElse(null);
    }

    public UUID getEntity() {
        return this.entity;
    }

    public Optional<ResourceLocation> getDevilFruit() {
        return Optional.ofNullable(this.devilFruit);
    }
}
