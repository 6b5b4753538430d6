/*
 * Detects combat events that re-enter for the same target and damage source on one thread, and
 * cancels them in some cases. Attack and hurt events each keep a thread-local stack of keys and an
 * identity map from event to pushed key. The highest-priority handlers push, and the
 * lowest-priority handlers, which also receive cancelled events, pop what that same event pushed.
 * A repeated key is cancelled only when Mine Mine no Mi entities, damage ids or stack frames are
 * involved, or when the stack already holds 8 keys. Suppressions are logged at most once per key
 * every five seconds.
 */
package br.com.zalrerix.ompworld.compat;

import br.com.zalrerix.ompworld.OmpWorld;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Suppresses re-entrant attack/hurt events for the same target and source on the current thread.
 */
public final class CombatRecursionGuard {
    /**
     * The limit counts all keys on the stack, not only repeats, but it is checked only when the
     * incoming key is already present. Distinct keys can therefore nest deeper than 8.
     */
    private static final int MAX_NESTED_DAMAGE_DEPTH = 8;
    private static final long LOG_COOLDOWN_MS = 5_000L;
    private static final TagKey<DamageType> FORGE_COMBAT = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "combat"));

    private static final ThreadLocal<ArrayDeque<DamageKey>> DAMAGE_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<IdentityHashMap<LivingHurtEvent, DamageKey>> PUSHED_EVENTS = ThreadLocal.withInitial(IdentityHashMap::new);
    private static final ThreadLocal<ArrayDeque<DamageKey>> ATTACK_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<IdentityHashMap<LivingAttackEvent, DamageKey>> PUSHED_ATTACK_EVENTS = ThreadLocal.withInitial(IdentityHashMap::new);
    /**
     * Holds the last log time per key. It is shared across threads through this one instance,
     * unlike the thread-local stacks.
     */
    private final Map<DamageKey, Long> lastLogByKey = new HashMap<>();

    /**
     * The handlers are instance methods, so this object must be registered on the event bus for
     * any of them to run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeLivingAttack(LivingAttackEvent event) {
        // Damage whose type carries the forge:combat tag is never tracked. Nothing is pushed, so
        // afterLivingAttack later finds no key for it.
        if (event.getSource().m_269533_(FORGE_COMBAT)) {
            return;
        }

        DamageKey key = DamageKey.from(event.getEntity(), event.getSource());
        ArrayDeque<DamageKey> stack = ATTACK_STACK.get();
        // A key already on the stack means re-entry. It is cancelled only when Mine Mine no Mi is
        // involved or the depth limit is reached; otherwise the nested event is pushed and proceeds.
        if (stack.contains(key)) {
            // Example: with a stack of [A, B, C] and key B arriving again, the event is cancelled
            // only if a Mine Mine no Mi check matches. Otherwise it is pushed, giving four
            // entries.
            if (isMineMineNoMiInvolved(event.getEntity(), event.getSource()) || isMineMineNoMiOnStack() || stack.size() >= MAX_NESTED_DAMAGE_DEPTH) {
                event.setCanceled(true);
                logSuppressedDamage(key, event.getEntity(), event.getSource());
                return;
            }
        }

        stack.push(key);
        // The identity map ties this exact event object to its key, so the after-handler never
        // pops a key pushed by a different but equal event.
        PUSHED_ATTACK_EVENTS.get().put(event, key);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void afterLivingAttack(LivingAttackEvent event) {
        // A null key means this event was skipped or cancelled by the before-handler, so there is
        // nothing to pop.
        DamageKey key = PUSHED_ATTACK_EVENTS.get().remove(event);
        if (key == null) {
            cleanupAttackThreadLocalsIfIdle();
            return;
        }

        ArrayDeque<DamageKey> stack = ATTACK_STACK.get();
        // The key is normally on top. If events finished out of order, the first matching entry is
        // removed instead, so the stack does not keep a stale key.
        if (!stack.isEmpty() && stack.peek().equals(key)) {
            stack.pop();
        } else {
            stack.removeFirstOccurrence(key);
        }
        cleanupAttackThreadLocalsIfIdle();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeLivingHurt(LivingHurtEvent event) {
        if (event.getSource().m_269533_(FORGE_COMBAT)) {
            return;
        }

        DamageKey key = DamageKey.from(event);
        ArrayDeque<DamageKey> stack = DAMAGE_STACK.get();
        if (stack.contains(key)) {
            if (isMineMineNoMiInvolved(event) || isMineMineNoMiOnStack() || stack.size() >= MAX_NESTED_DAMAGE_DEPTH) {
                // The amount is zeroed as well as cancelling, so a listener that still reads the
                // event sees no damage.
                event.setAmount(0.0F);
                event.setCanceled(true);
                logSuppressedDamage(key, event.getEntity(), event.getSource());
                return;
            }
        }

        stack.push(key);
        PUSHED_EVENTS.get().put(event, key);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void afterLivingHurt(LivingHurtEvent event) {
        DamageKey key = PUSHED_EVENTS.get().remove(event);
        if (key == null) {
            cleanupThreadLocalsIfIdle();
            return;
        }

        ArrayDeque<DamageKey> stack = DAMAGE_STACK.get();
        if (!stack.isEmpty() && stack.peek().equals(key)) {
            stack.pop();
        } else {
            stack.removeFirstOccurrence(key);
        }

        cleanupThreadLocalsIfIdle();
    }

    /**
     * Both thread locals are dropped once the stack empties, so an idle thread keeps no per-event
     * map.
     */
    private void cleanupThreadLocalsIfIdle() {
        if (DAMAGE_STACK.get().isEmpty()) {
            DAMAGE_STACK.remove();
            PUSHED_EVENTS.remove();
        }
    }

    private void cleanupAttackThreadLocalsIfIdle() {
        if (ATTACK_STACK.get().isEmpty()) {
            ATTACK_STACK.remove();
            PUSHED_ATTACK_EVENTS.remove();
        }
    }

    private boolean isMineMineNoMiInvolved(LivingHurtEvent event) {
        return isMineMineNoMiInvolved(event.getEntity(), event.getSource());
    }

    private boolean isMineMineNoMiInvolved(LivingEntity target, DamageSource source) {
        // Matches when the target, the causing entity or the direct entity is a mineminenomi
        // entity type, or when the lower-cased damage id contains "mineminenomi".
        String messageId = source.m_19385_();
        return isMineMineNoMiEntity(target)
                || isMineMineNoMiEntity(source.m_7639_())
                || isMineMineNoMiEntity(source.m_7640_())
                || (messageId != null && messageId.toLowerCase(Locale.ROOT).contains("mineminenomi"));
    }

    // Detects whether the current call chain passes through Mine Mine no Mi code
    private boolean isMineMineNoMiOnStack() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : trace) {
            String className = element.getClassName();
            // Any frame from the xyz.pixelatedw.mineminenomi package, or any class name containing
            // ".mineminenomi.", counts as being on the stack.
            if (className.startsWith("xyz.pixelatedw.mineminenomi.") || className.contains(".mineminenomi.")) {
                return true;
            }
        }
        return false;
    }

    private boolean isMineMineNoMiEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the registry namespace is compared. Entities whose type has no registry key never
        // match.
        return id != null && "mineminenomi".equals(id.m_135827_());
    }

    private void logSuppressedDamage(DamageKey key, LivingEntity target, DamageSource source) {
        long now = System.currentTimeMillis();
        // A key with no entry uses 0 as its previous time, so its first suppression is always
        // logged. Example: logs at 0 ms and 5000 ms are written, while one at 3000 ms is skipped.
        long previous = lastLogByKey.getOrDefault(key, 0L);
        if (now - previous < LOG_COOLDOWN_MS) {
            return;
        }

        lastLogByKey.put(key, now);
        ResourceLocation targetId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        String targetName = targetId == null ? target.m_6095_().toString() : targetId.toString();
        OmpWorld.LOGGER.warn(
                "Blocked recursive combat damage: target={}, source={}, pos=({}, {}, {})",
                targetName,
                source.m_19385_(),
                target.m_146903_(),
                target.m_146904_(),
                target.m_146907_());
    }

    private record DamageKey(UUID target, String source) {
        private static DamageKey from(LivingHurtEvent event) {
            return from(event.getEntity(), event.getSource());
        }

        /**
         * The source part of the key prefers the causing entity's UUID, then the direct entity's
         * UUID, then the damage id. The prefixes keep these three forms from ever matching each
         * other.
         */
        private static DamageKey from(LivingEntity target, DamageSource damageSource) {
            Entity sourceEntity = damageSource.m_7639_();
            Entity directEntity = damageSource.m_7640_();
            String sourceKey;
            if (sourceEntity != null) {
                sourceKey = "entity:" + sourceEntity.m_20148_();
            } else if (directEntity != null) {
                sourceKey = "direct:" + directEntity.m_20148_();
            } else {
                sourceKey = "source:" + damageSource.m_19385_();
            }
            return new DamageKey(target.m_20148_(), sourceKey);
        }
    }
}
