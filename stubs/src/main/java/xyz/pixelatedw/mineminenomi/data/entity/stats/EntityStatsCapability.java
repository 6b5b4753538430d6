// Stand-in for Mine Mine no Mi's EntityStatsCapability: gives each living entity its stats holder.
package xyz.pixelatedw.mineminenomi.data.entity.stats;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class EntityStatsCapability {
    private static final Map<LivingEntity, IEntityStats> DATA = new WeakHashMap<>();

    private EntityStatsCapability() {
    }

    public static synchronized Optional<IEntityStats> get(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        return Optional.of(DATA.computeIfAbsent(entity, EntityStatsBase::new));
    }
}
