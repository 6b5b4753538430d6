// Stand-in for Minecraft's LivingEntity: health, attributes, effects and equipment of a living entity.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;

public abstract class LivingEntity extends Entity {
    // Forge keeps capabilities under ForgeCaps by id; Mine Mine no Mi's stats are the one saved here.
    private static final String STATS_CAP = "mineminenomi:entity_stats";
    /**
     * Only max health is put in by the constructor; Minecraft gives each living type its full set
     * of attributes.
     */
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean f_20890_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_));
        this.health = m_21233_();
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_21224_()) return false;
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        m_21153_(health - (amount - absorbed));
        if (m_21224_()) m_6667_(source);
        return true;
    }

    // Forge posts LivingDeathEvent first; a canceled death leaves the entity as it is.
    public void m_6667_(DamageSource source) {
        // Dying here only sets the flag; Minecraft also drops loot and experience and credits the
        // killer.
        if (m_213877_() || f_20890_ || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectInstance current = activeEffects.get(instance.m_19544_());
        if (current == null) {
            activeEffects.put(instance.m_19544_(), instance);
            return true;
        }
        return current.m_19558_(instance);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        activeEffects.values().removeIf(instance -> !instance.m_19552_());
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128347_("Health", health);
        tag.m_128347_("AbsorptionAmount", absorptionAmount);
        // Max health is saved as one base value under this stub's own key; Minecraft saves every
        // attribute in an "Attributes" list.
        tag.m_128347_("MaxHealthBase", attributes.get(Attributes.f_22276_).m_22115_());
        CompoundTag caps = new CompoundTag();
        // Only the stats capability is written, and orElseThrow fails for an entity without it;
        // Forge writes every attached capability.
        caps.m_128365_(STATS_CAP, EntityStatsCapability.get(this).orElseThrow().serializeNBT());
        tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        if (tag.m_128441_("MaxHealthBase")) attributes.get(Attributes.f_22276_).m_22100_(tag.m_128459_("MaxHealthBase"));
        if (tag.m_128441_("Health")) m_21153_((float) tag.m_128459_("Health"));
        absorptionAmount = (float) tag.m_128459_("AbsorptionAmount");
        if (tag.m_128469_("ForgeCaps").m_128441_(STATS_CAP)) EntityStatsCapability.get(this).orElseThrow().deserializeNBT(tag.m_128469_("ForgeCaps").m_128469_(STATS_CAP));
    }
}
