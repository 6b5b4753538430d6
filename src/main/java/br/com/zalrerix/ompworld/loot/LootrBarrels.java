/*
 * Turns imported supply barrels into Lootr barrels inside raw chunk NBT, then repairs the matching
 * POI records. Lootr's configuration is read by reflection once at class load; replacement decides
 * per level whether conversion may happen, and a reflection failure is logged once and turns
 * conversion off. prepare rewrites the section palettes and block entities of matched barrels and
 * stores the changed positions in the chunk tag. finish, given the POI manager, reads and removes
 * that record and fixes the POI at each position. ImportedBarrelLoot supplies the positions and
 * barrel tests.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.OmpWorld;

import com.mojang.serialization.Codec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Converts imported supply barrels to Lootr barrels and keeps their POI records in step.
 * Falls back to ordinary barrels when the Lootr configuration cannot be read.
 */
public final class LootrBarrels {
    /**
     * Long-array tag holding a bitset of converted positions, packed as y<<8 | z<<4 | x. prepare
     * sets it and finish consumes it; while it is present, ImportedBarrelLoot.onLoad marks the
     * chunk dirty.
     */
    static final String CHANGED = "ompworld_pending_barrel_save";
    private static final String ID = "lootr:lootr_barrel";
    private static final AtomicBoolean logged = new AtomicBoolean();
    /**
     * Codec for one section's block_states compound, used to decode, edit and re-encode a section
     * palette.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.m_238371_(
            Block.f_49791_, BlockState.f_61039_, PalettedContainer.Strategy.f_188137_,
            Blocks.f_50016_.m_49966_());
    /**
     * Null when Lootr isn't loaded or its config class can't be reflected; prepare and replacement
     * then do nothing.
     */
    private static final Policy POLICY = policy();

    private LootrBarrels() {}

    private record Policy(Method dimensionBlocked, Method blacklisted, Method replacement,
                          ForgeConfigSpec.BooleanValue disabled, ForgeConfigSpec.BooleanValue checkBorder) {}

    /**
     * Looks up three static methods and two static config values. Any missing one makes the whole
     * policy null.
     */
    private static Policy policy() {
        if (!ModList.get().isLoaded("lootr")) return null;
        try {
            Class<?> config = Class.forName("noobanidus.mods.lootr.config.ConfigManager");
            return new Policy(
                    config.getMethod("isDimensionBlocked", ResourceKey.class),
                    config.getMethod("isBlacklisted", ResourceLocation.class),
                    config.getMethod("replacement", BlockState.class),
                    (ForgeConfigSpec.BooleanValue) config.getField("DISABLE").get(null),
                    (ForgeConfigSpec.BooleanValue) config.getField("CHECK_WORLD_BORDER").get(null));
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn(exception);
            return null;
        }
    }

    private static void warn(Throwable exception) {
        // compareAndSet lets only the first failure log, however many chunks hit it.
        if (logged.compareAndSet(false, true))
            OmpWorld.LOGGER.warn("Using ordinary barrel conversion for this Lootr installation", exception);
    }

    /**
     * Null means ordinary barrels stay. That happens when there is no policy, Lootr is disabled,
     * the dimension is blocked, or the supplies table is blacklisted. It also happens when Lootr's
     * replacement is absent or is not lootr:lootr_barrel. Config values are read on every call.
     */
    public static Block replacement(ServerLevel level) {
        if (POLICY == null || POLICY.disabled().get()) return null;
        try {
            if ((boolean) POLICY.dimensionBlocked().invoke(null, level.m_46472_())
                    || (boolean) POLICY.blacklisted().invoke(null, ImportedBarrelLoot.SUPPLIES))
                return null;

            BlockState state = (BlockState) POLICY.replacement().invoke(null, Blocks.f_50618_.m_49966_());
            if (state == null
                    || !ID.equals(String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()))))
                return null;
            return state.m_60734_();
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn(exception);
            return null;
        }
    }

    public static boolean allowedPosition(ServerLevel level, BlockPos position) {
        // Reads POLICY, so callers need it non-null, as prepare ensures. With border checks on,
        // positions outside the world border are not converted.
        return !POLICY.checkBorder().get() || level.m_6857_().m_61937_(position);
    }

    public static void prepare(ServerLevel level, ChunkPos chunk, CompoundTag data) {
        if (POLICY == null) return;
        char[] positions = ImportedBarrelLoot.positions(level, chunk);
        if (positions == null) return;

        Block replacement = replacement(level);
        if (replacement == null) return;

        // After migration only barrels that already carry SUPPLIES qualify; before it, unclaimed
        // mapped barrels qualify as well.
        boolean migrated = data.m_128471_(ImportedBarrelLoot.MIGRATED);
        Map<Integer, List<CompoundTag>> barrels = new HashMap<>();
        ListTag blockEntities = data.m_128437_("block_entities", 10);
        for (int index = 0; index < blockEntities.size(); index++) {
            CompoundTag blockEntity = blockEntities.m_128728_(index);
            if (!ImportedBarrelLoot.mappedVanillaBarrel(blockEntity, positions)) continue;

            boolean preassigned = ImportedBarrelLoot.SUPPLIES.toString()
                    .equals(blockEntity.m_128461_("LootTable"));
            // Candidates are grouped by section index y>>4; for example, y=64 goes to section 4. A
            // section palette is then decoded only when it holds candidates.
            if (preassigned || !migrated && ImportedBarrelLoot.unclaimed(blockEntity))
                barrels.computeIfAbsent(blockEntity.m_128451_("y") >> 4, ignored -> new ArrayList<>())
                        .add(blockEntity);
        }
        if (barrels.isEmpty()) return;

        BitSet changed = new BitSet();
        ListTag sections = data.m_128437_("sections", 10);
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            CompoundTag sectionTag = sections.m_128728_(sectionIndex);
            List<CompoundTag> local = barrels.get(sectionTag.m_128451_("Y"));
            if (local == null) continue;

            Optional<PalettedContainer<BlockState>> palette = STATES.parse(
                    NbtOps.f_128958_, sectionTag.m_128469_("block_states")).result();
            // A section whose block states fail to decode is skipped unchanged.
            if (palette.isEmpty()) continue;

            List<CompoundTag> changedBlocks = new ArrayList<>();
            for (CompoundTag barrel : local) {
                BlockPos position = new BlockPos(barrel.m_128451_("x"), barrel.m_128451_("y"),
                        barrel.m_128451_("z"));
                // Block entities whose coordinates lie outside this chunk are skipped, because the
                // section palette covers only this chunk.
                if (position.m_123341_() >> 4 != chunk.f_45578_
                        || position.m_123343_() >> 4 != chunk.f_45579_
                        || !allowedPosition(level, position))
                    continue;

                int localX = position.m_123341_() & 15;
                int localY = position.m_123342_() & 15;
                int localZ = position.m_123343_() & 15;
                BlockState current = palette.get().m_63087_(localX, localY, localZ);
                // Only a position still holding the block that Lootr's replacement was computed
                // from is changed; a barrel entry over any other block stays as it is.
                if (!current.m_60713_(Blocks.f_50618_)) continue;

                palette.get().m_156470_(localX, localY, localZ, replacement.m_152465_(current));
                changedBlocks.add(barrel);
            }
            if (changedBlocks.isEmpty()) continue;

            Optional<Tag> encoded = STATES.encodeStart(NbtOps.f_128958_, palette.get()).result();
            // If re-encoding fails, the section tag and its barrels are left untouched, so blocks
            // and block entities stay consistent.
            if (encoded.isEmpty()) continue;

            sectionTag.m_128365_("block_states", encoded.get());
            for (CompoundTag barrel : changedBlocks) {
                barrel.m_128359_("id", ID);
                barrel.m_128359_("LootTable", ImportedBarrelLoot.SUPPLIES.toString());
                // Same packing as the index, so x=35, y=64, z=-3 sets bit 16595.
                changed.set((barrel.m_128451_("y") << 8)
                        | ((barrel.m_128451_("z") & 15) << 4)
                        | (barrel.m_128451_("x") & 15));
            }
        }

        // Record the converted positions so their POI entries can be reconciled in finish.
        if (!changed.isEmpty()) data.m_128388_(CHANGED, changed.toLongArray());
    }

    public static void finish(PoiManager poi, ChunkPos chunk, CompoundTag data) {
        // Tag type 12 is a long array. Without it, nothing was converted.
        if (!data.m_128425_(CHANGED, 12)) return;

        BitSet changed = BitSet.valueOf(data.m_128467_(CHANGED));
        // The record is consumed even when the Lootr block can't be found below.
        data.m_128473_(CHANGED);
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(ID));
        if (block == null) return;

        Optional<Holder<PoiType>> expected = PoiTypes.m_218075_(block.m_49966_());
        // Each bit index is unpacked back to world coordinates. For example, 16595 gives x = chunk
        // min x + 3, y = 64, z = chunk min z + 13.
        for (int index = changed.nextSetBit(0); index >= 0; index = changed.nextSetBit(index + 1)) {
            BlockPos position = new BlockPos(chunk.m_45604_() + (index & 15), index >> 8,
                    chunk.m_45605_() + ((index >> 4) & 15));
            Optional<Holder<PoiType>> current = poi.m_27177_(position);
            // A position already holding the expected POI type is left alone. Otherwise any old
            // record is removed, and the expected one is added if the Lootr barrel state has a POI
            // type.
            if (current.equals(expected)) continue;
            if (current.isPresent()) poi.m_27079_(position);
            expected.ifPresent(type -> poi.m_217919_(position, type));
        }
    }
}
