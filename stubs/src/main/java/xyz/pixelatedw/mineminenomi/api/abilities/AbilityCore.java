// Stand-in for Mine Mine no Mi's AbilityCore: the registered description of an ability (id, category).
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public class AbilityCore<A extends IAbility> {
    private final ResourceLocation id;
    private final AbilityCategory category;

    public AbilityCore(ResourceLocation id, AbilityCategory category, Function<AbilityCore<A>, A> factory) {
        this.id = id;
        this.category = category;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public AbilityCategory getCategory() {
        return this.category;
    }

    @Override
    public String toString() {
        return String.valueOf(this.id);
    }
}
