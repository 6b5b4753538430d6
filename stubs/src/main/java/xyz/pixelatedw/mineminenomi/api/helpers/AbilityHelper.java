// Stand-in for Mine Mine no Mi's AbilityHelper: ability unlocking, the banned-ability check and Devil Fruit water weakness.
package xyz.pixelatedw.mineminenomi.api.helpers;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;

public final class AbilityHelper {
    private AbilityHelper() {
    }

    public static boolean verifyIfAbilityIsBanned(AbilityCore<?> core) {
        return core != null && ServerConfig.getBannedAbilities().contains(core.getId());
    }

    public static boolean checkAndUnlockAbility(Player player, AbilityCore<?> core) {
        if (core == null || verifyIfAbilityIsBanned(core)) {
            return false;
        }
        return AbilityCapability.get(player).map(data -> data.addUnlockedAbility(core)).orElse(false);
    }

    // The stand-in entity has no fluid height, so being in water counts as deep enough for any threshold.
    public static boolean isAffectedByWater(LivingEntity entity, float minimumDepth) {
        return entity.m_20069_() && DevilFruitCapability.get(entity).map(IDevilFruit::hasAnyDevilFruit).orElse(false);
    }
}
