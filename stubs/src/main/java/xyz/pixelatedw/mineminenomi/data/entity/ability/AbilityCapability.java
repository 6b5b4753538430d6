// Stand-in for Mine Mine no Mi's AbilityCapability: gives each living entity its ability lists.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class AbilityCapability {
    private static final Map<LivingEntity, IAbilityData> DATA = new WeakHashMap<>();

    private AbilityCapability() {
    }

    public static synchronized Optional<IAbilityData> get(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        return Optional.of(DATA.computeIfAbsent(entity, key -> new AbilityDataBase()));
    }
}
