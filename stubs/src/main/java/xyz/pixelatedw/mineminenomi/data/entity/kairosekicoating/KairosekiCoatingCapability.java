// Stand-in for Mine Mine no Mi's KairosekiCoatingCapability: coating data of the entities it was attached to.
package xyz.pixelatedw.mineminenomi.data.entity.kairosekicoating;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;

public final class KairosekiCoatingCapability {
    private static final Map<Entity, IKairosekiCoating> DATA = new WeakHashMap<>();

    private KairosekiCoatingCapability() {
    }

    public static synchronized Optional<IKairosekiCoating> get(Entity entity) {
        return entity == null ? Optional.empty() : Optional.ofNullable(DATA.get(entity));
    }
}
