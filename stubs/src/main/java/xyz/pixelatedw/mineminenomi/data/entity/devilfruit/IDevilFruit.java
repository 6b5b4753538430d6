// Stand-in for Mine Mine no Mi's IDevilFruit: which Devil Fruit an entity has eaten.
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public interface IDevilFruit {
    Optional<ResourceLocation> getDevilFruit();

    void setDevilFruit(AkumaNoMiItem fruit);

    void setDevilFruit(ResourceLocation fruitId);

    void removeDevilFruit();

    boolean hasAnyDevilFruit();
}
