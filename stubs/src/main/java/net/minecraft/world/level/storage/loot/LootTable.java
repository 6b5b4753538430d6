// Stand-in for Minecraft's LootTable: a list of pools that are all rolled to produce items.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Unlike Forge's table, nothing freezes this one, so pools can be added at any time, and no table
 * functions run.
 */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());

    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    public synchronized void addPool(LootPool pool) {
        if (this == f_79105_) throw new IllegalStateException("The empty loot table cannot take pools");
        if (pool.getName() != null && pools.stream().anyMatch(existing -> pool.getName().equals(existing.getName())))
            throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        pools.add(pool);
    }

    public synchronized List<LootPool> pools() {
        return List.copyOf(pools);
    }

    public List<ItemStack> m_230922_(LootContext context) {
        List<ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools()) pool.addRandomItems(items::add, context);
        return items;
    }
}
