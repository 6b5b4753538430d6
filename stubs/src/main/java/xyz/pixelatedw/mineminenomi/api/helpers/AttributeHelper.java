// Stand-in for Mine Mine no Mi's AttributeHelper: keeps the Doriki-based max health modifier up to date.
package xyz.pixelatedw.mineminenomi.api.helpers;

import java.util.UUID;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public final class AttributeHelper {
    public static final UUID DORIKI_HEALTH_UUID = UUID.fromString("89dda1d0-be5b-4d7b-8375-bec92df55f78");

    private AttributeHelper() {
    }

    public static void updateHPAttribute(Player player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }
        maxHealth.m_22120_(DORIKI_HEALTH_UUID);
        double doriki = EntityStatsCapability.get(player).map(IEntityStats::getDoriki).orElse(0.0D);
        double progress = Math.max(0.0D, Math.min(1.0D, doriki / Math.max(1, ServerConfig.getDorikiLimit())));
        double amount = progress * ServerConfig.getMaxHealthBonusAtDorikiLimit();
        if (amount > 0.0D) {
            maxHealth.m_22125_(new AttributeModifier(DORIKI_HEALTH_UUID, "Doriki Health", amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
