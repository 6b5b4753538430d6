// Stand-in for Mine Mine no Mi's AkumaNoMiItem: a Devil Fruit item with its tier and abilities; eating it gives the fruit.
package xyz.pixelatedw.mineminenomi.items;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.events.onefruit.EatDevilFruitEvent;
import xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;

/**
 * Keeps a tier and a copied ability list. When use finishes on the server, posts a cancellable Pre
 * event, sets the player's capability fruit, unlocks each ability, marks the fruit IN_USE, shrinks
 * the stack and then posts Post. displayName turns ushi_ushi_no_mi_model_giraffe into "Ushi Ushi
 * no Mi Model: Giraffe".
 */
public class AkumaNoMiItem extends Item {
    private final int tier;
    private final List<RegistryObject<? extends AbilityCore<?>>> abilities;

    public AkumaNoMiItem(int tier, List<RegistryObject<? extends AbilityCore<?>>> abilities) {
        super(new Item.Properties());
        this.tier = tier;
        this.abilities = List.copyOf(abilities);
    }

    public int getTier() {
        return this.tier;
    }

    public List<RegistryObject<? extends AbilityCore<?>>> getRegistryAbilities() {
        return this.abilities;
    }

    public ResourceLocation getRegistryKey() {
        return ForgeRegistries.ITEMS.getKey(this);
    }

    public Component getDevilFruitName() {
        ResourceLocation key = this.getRegistryKey();
        return Component.m_237113_(key == null ? "Devil Fruit" : displayName(key.m_135815_()));
    }

    private static String displayName(String path) {
        StringBuilder name = new StringBuilder();
        for (String word : path.replace("_model_", "_model:_").split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.equals("no") ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return name.toString();
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof Player player)) {
            return stack;
        }
        ItemStack eaten = stack.m_41777_();
        if (MinecraftForge.EVENT_BUS.post(new EatDevilFruitEvent.Pre(player, eaten))) {
            return stack;
        }
        DevilFruitCapability.get(player).ifPresent(data -> data.setDevilFruit(this));
        for (RegistryObject<? extends AbilityCore<?>> ability : this.abilities) {
            AbilityHelper.checkAndUnlockAbility(player, ability.get());
        }
        OneFruitWorldData.get().updateOneFruit(this.getRegistryKey(), player.m_20148_(), OneFruitEntry.Status.IN_USE, "eaten");
        stack.m_41774_(1);
        MinecraftForge.EVENT_BUS.post(new EatDevilFruitEvent.Post(player, eaten));
        return stack;
    }
}
