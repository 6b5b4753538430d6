// Stand-in for Mine Mine no Mi's ModItems: the non-fruit items the addon uses, registered under mineminenomi: ids.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiBoxItem;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "mineminenomi");

    public static final RegistryObject<Item> DENSE_KAIROSEKI = ITEMS.register("dense_kairoseki", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FRUIT_BOX_KEY = ITEMS.register("fruit_box_key", () -> new Item(new Item.Properties()));
    public static final RegistryObject<AkumaNoMiBoxItem> FRUIT_BOX_TIER_1 = ITEMS.register("fruit_box_tier_1", () -> new AkumaNoMiBoxItem(1));
    public static final RegistryObject<AkumaNoMiBoxItem> FRUIT_BOX_TIER_2 = ITEMS.register("fruit_box_tier_2", () -> new AkumaNoMiBoxItem(2));
    public static final RegistryObject<AkumaNoMiBoxItem> FRUIT_BOX_TIER_3 = ITEMS.register("fruit_box_tier_3", () -> new AkumaNoMiBoxItem(3));

    private ModItems() {
    }
}
