// Stand-in for Minecraft's ItemStack: an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag tag) {
        ResourceLocation id = new ResourceLocation(tag.m_128461_("id"));
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, tag.m_128451_("Count"));
        if (tag.m_128425_("tag", 10)) stack.tag = tag.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag tag) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        tag.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int tag, where Minecraft writes a byte.
        tag.m_128405_("Count", count);
        if (this.tag != null) tag.m_128365_("tag", this.tag.m_6426_());
        return tag;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item item) {
        return m_41720_() == item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        // The custom name is taken as literal text, where Minecraft parses it as a JSON text
        // component.
        if (display != null && display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    public void m_41787_() {
        if (tag == null || !tag.m_128425_("display", 10)) return;
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Name");
        if (display.m_128456_()) tag.m_128473_("display");
        if (tag.m_128456_()) tag = null;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return m_41656_(a, b) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a.m_41619_() && b.m_41619_() || a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
