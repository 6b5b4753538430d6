// Stand-in for Mine Mine no Mi's DevilFruitCapability: gives each living entity its Devil Fruit holder.
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class DevilFruitCapability {
    private static final Map<LivingEntity, IDevilFruit> DATA = new WeakHashMap<>();

    private DevilFruitCapability() {
    }

    public static synchronized Optional<IDevilFruit> get(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        return Optional.of(DATA.computeIfAbsent(entity, key -> new DevilFruitBase()));
    }
}
