// Stand-in for Mine Mine no Mi's ModItems: the non-fruit items the addon uses, registered under mineminenomi: ids.
package xyz.pixelatedw.mineminenomi.init;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiBoxItem;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "mineminenomi");

    public static final RegistryObject<Item> DENSE_KAIROSEKI = ITEMS.register("dense_kairoseki", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FRUIT_BOX_KEY = ITEMS.register("fruit_box_key", () -> new Item(new Item.Properties()));
    public static final RegistryObject<AkumaNoMiBoxItem> WOODEN_BOX = ITEMS.register("wooden_box", () -> new AkumaNoMiBoxItem(1));
    public static final RegistryObject<AkumaNoMiBoxItem> IRON_BOX = ITEMS.register("iron_box", () -> new AkumaNoMiBoxItem(2));
    public static final RegistryObject<AkumaNoMiBoxItem> GOLDEN_BOX = ITEMS.register("golden_box", () -> new AkumaNoMiBoxItem(3));

    static {
        // Named by the addon's loot: chest bonus items, mob drops and a few of the equipment catalogue.
        List.of("belly_pouch", "cola", "wanted_poster_package", "character_creator", "bubbly_coral", "katana", "cutlass", "marine_hat")
                .forEach(id -> ITEMS.register(id, () -> new Item(new Item.Properties())));
    }

    private ModItems() {
    }
}
