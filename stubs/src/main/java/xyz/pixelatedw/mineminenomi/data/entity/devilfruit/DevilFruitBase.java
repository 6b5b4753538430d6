// Stand-in for Mine Mine no Mi's DevilFruitBase: the per-entity Devil Fruit holder.
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public class DevilFruitBase implements IDevilFruit {
    private ResourceLocation devilFruit;

    @Override
    public Optional<ResourceLocation> getDevilFruit() {
        return Optional.ofNullable(this.devilFruit);
    }

    @Override
    public void setDevilFruit(AkumaNoMiItem fruit) {
        this.devilFruit = fruit == null ? null : fruit.getRegistryKey();
    }

    @Override
    public void setDevilFruit(ResourceLocation fruitId) {
        this.devilFruit = fruitId;
    }

    @Override
    public void removeDevilFruit() {
        this.devilFruit = null;
    }

    @Override
    public boolean hasAnyDevilFruit() {
        return this.devilFruit != null;
    }
}
