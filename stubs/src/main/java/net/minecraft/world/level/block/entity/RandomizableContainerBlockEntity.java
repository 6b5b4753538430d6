// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container with slots that fills from a loot table when first opened.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loot goes in order into the first empty slots, and anything beyond a full container is dropped,
 * where Minecraft's loot fill scatters and splits stacks over random empty slots. Saved items keep
 * only slot, id and an int Count, without the byte Count and item tag Minecraft writes.
 */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceLocation lootTable;
    protected long lootTableSeed;
    private final List<ItemStack> items;

    protected RandomizableContainerBlockEntity(ResourceLocation type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    public void m_59626_(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    public List<ItemStack> items() {
        return items;
    }

    public int m_6643_() {
        return items.size();
    }

    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = items.get(slot).m_41620_(amount);
        if (items.get(slot).m_41619_()) items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    public ItemStack m_8016_(int slot) {
        return items.set(slot, ItemStack.f_41583_);
    }

    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel serverLevel)) return;
        LootTable table = serverLevel.m_7654_().m_278653_().m_278676_(lootTable);
        RandomSource random = lootTableSeed == 0L ? serverLevel.f_46441_ : RandomSource.m_216335_(lootTableSeed);
        lootTable = null;
        Map<LootContextParam<?>, Object> params = new HashMap<>();
        params.put(LootContextParams.f_81460_, new Vec3(worldPosition.m_123341_() + 0.5, worldPosition.m_123342_() + 0.5, worldPosition.m_123343_() + 0.5));
        if (player != null) params.put(LootContextParams.f_81455_, player);
        List<ItemStack> loot = table.m_230922_(new LootContext(serverLevel, random, params));
        int slot = 0;
        for (ItemStack stack : loot) {
            while (slot < items.size() && !items.get(slot).m_41619_()) slot++;
            if (slot >= items.size()) break;
            items.set(slot++, stack);
        }
        m_6596_();
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
            return;
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
            entry.m_128405_("Count", stack.m_41613_());
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }
}
