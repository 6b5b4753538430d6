// Stand-in for Minecraft's LootPool: conditions, a roll count and weighted entries; each roll picks one entry.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Tests every condition and then rolls weighted picks. Unlike Minecraft's LootPool, it adds no
 * bonus rolls for luck, applies no loot functions, and uses weights as given, with no quality or
 * luck adjustment.
 */
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootItem> entries;

    public LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions, List<LootItem> entries) {
        this.name = name;
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static Builder m_79043_() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public List<LootItem> entries() {
        return entries;
    }

    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return;
        }
        int total = entries.stream().mapToInt(LootItem::weight).sum();
        if (total <= 0) return;
        for (int roll = rolls.getInt(context); roll > 0; roll--) {
            int pick = context.m_230907_().m_188503_(total);
            for (LootItem entry : entries) {
                pick -= entry.weight();
                if (pick < 0) {
                    ItemStack stack = entry.createItemStack();
                    if (!stack.m_41619_()) output.accept(stack);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItem> entries = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder m_79080_(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder m_79076_(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool m_79082_() {
            return new LootPool(name, rolls, conditions, entries);
        }
    }
}
