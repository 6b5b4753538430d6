// Stand-in for Minecraft's LootItemConditionType: a registered kind of loot condition with its JSON serializer.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.Serializer;

public class LootItemConditionType {
    private final Serializer<? extends LootItemCondition> serializer;

    public LootItemConditionType(Serializer<? extends LootItemCondition> serializer) {
        this.serializer = serializer;
    }

    public Serializer<? extends LootItemCondition> serializer() {
        return serializer;
    }
}
