// Stand-in for Mine Mine no Mi's player clone handling: carries stats, abilities and fruit over to the respawned player.
package xyz.pixelatedw.mineminenomi.handlers.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public final class PlayerCloneHandler {
    private PlayerCloneHandler() {
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player player = event.getEntity();
        boolean death = event.isWasDeath();

        IEntityStats oldStats = EntityStatsCapability.get(original).orElseThrow();
        CompoundTag stats = oldStats.serializeNBT();
        if (death) {
            double kept = Math.max(0.0D, Math.min(100.0D, ServerConfig.getDorikiKeepPercentage())) / 100.0D;
            stats.m_128347_("doriki", oldStats.getDoriki() * kept);
        }
        EntityStatsCapability.get(player).orElseThrow().deserializeNBT(stats);

        boolean keepFruit = !death || !ServerConfig.removeFruitOnDeath;
        IDevilFruit oldFruit = DevilFruitCapability.get(original).orElseThrow();
        IDevilFruit newFruit = DevilFruitCapability.get(player).orElseThrow();
        newFruit.setDevilFruit(keepFruit ? oldFruit.getDevilFruit().orElse(null) : null);

        IAbilityData oldAbilities = AbilityCapability.get(original).orElseThrow();
        IAbilityData newAbilities = AbilityCapability.get(player).orElseThrow();
        oldAbilities.getUnlockedAbilities().forEach(newAbilities::addUnlockedAbility);
        oldAbilities.getEquippedAbilities().forEach(newAbilities::addEquippedAbility);
        oldAbilities.getPassiveAbilities().forEach(newAbilities::addPassiveAbility);
        if (!keepFruit) {
            newAbilities.clearUnlockedAbilities(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory());
            newAbilities.clearEquippedAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
            newAbilities.clearPassiveAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
        }
    }
}
