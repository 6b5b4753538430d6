// Stand-in for Mine Mine no Mi's HakiHelper: a Haki rank worked out from the entity's Haki experience.
package xyz.pixelatedw.mineminenomi.abilities.haki;

import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.api.enums.HakiRank;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;

public final class HakiHelper {
    private HakiHelper() {
    }

    public static HakiRank getHakiRank(HakiType type, LivingEntity entity) {
        float exp = EntityStatsCapability.get(entity).map(stats -> stats.getHakiExp(type)).orElse(0.0F);
        HakiRank[] ranks = HakiRank.values();
        float limit = Math.max(1, ServerConfig.getHakiExpLimit());
        int index = (int) Math.floor(Math.max(0.0F, Math.min(1.0F, exp / limit)) * (ranks.length - 1));
        return ranks[index];
    }
}
