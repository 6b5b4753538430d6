// Stand-in for Mine Mine no Mi's SSyncAbilityDataPacket: an entity's unlocked abilities, as sent to a client.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;

/**
 * Keeps only the player's UUID and the ids of the unlocked abilities, mapped once when the packet
 * is constructed.
 */
public class SSyncAbilityDataPacket {
    private final UUID entity;
    private final List<ResourceLocation> unlocked;

    public SSyncAbilityDataPacket(Player player, IAbilityData data) {
        this.entity = player.m_20148_();
        this.unlocked = data.getUnlockedAbilities().stream().map(AbilityCore::getId).toList();
    }

    public UUID getEntity() {
        return this.entity;
    }

    public List<ResourceLocation> getUnlockedAbilities() {
        return this.unlocked;
    }
}
