/*
 * After a structure template resolves its block list, rewrites every DesignBarrelBlock entry in
 * worlds whose chunk source uses OnePieceChunkGenerator. Each such entry becomes either the Lootr
 * replacement block or the fixed Blocks.f_50618_ fallback, keeping its position and NBT. Barrels
 * that have neither a loot table nor items get the supplies loot table first. The returned list is
 * copied only when the first barrel is found, so templates without any barrels keep their original
 * list.
 */
package br.com.zalrerix.ompworld.mixin;

import br.com.zalrerix.ompworld.loot.ImportedBarrelLoot;
import br.com.zalrerix.ompworld.loot.LootrBarrels;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.blocks.DesignBarrelBlock;

@Mixin(StructureTemplate.class)
public abstract class StructureBarrelLootMixin {

    @Inject(method = "processBlockInfos", at = @At("RETURN"), cancellable = true, remap = false)
    private static void ompworld$fillSupplyBarrels(
            ServerLevelAccessor level,
            BlockPos pivot,
            BlockPos position,
            StructurePlaceSettings settings,
            List<StructureTemplate.StructureBlockInfo> originalBlocks,
            StructureTemplate template,
            CallbackInfoReturnable<List<StructureTemplate.StructureBlockInfo>> callback) {
        // The generator of the level's chunk source decides this, not the dimension; other
        // generators keep the normal placement.
        if (!(level.m_6018_().m_7726_().m_8481_() instanceof OnePieceChunkGenerator)) {
            return;
        }

        List<StructureTemplate.StructureBlockInfo> blocks = callback.getReturnValue();
        List<StructureTemplate.StructureBlockInfo> replaced = null;
        Block lootr = null;
        for (int index = 0; index < blocks.size(); index++) {
            StructureTemplate.StructureBlockInfo info = blocks.get(index);
            if (!(info.f_74676_().m_60734_() instanceof DesignBarrelBlock)) {
                continue;
            }

            // A missing block-entity tag becomes an empty one, so the supplies table can still be
            // attached below.
            CompoundTag nbt = info.f_74677_() == null ? new CompoundTag() : info.f_74677_().m_6426_();
            // 10 is the compound tag type id
            if (!nbt.m_128441_("LootTable") && nbt.m_128437_("Items", 10).isEmpty()) {
                // For example, a barrel saved with two items or with its own table keeps them;
                // only one with no table and an empty Items list gets SUPPLIES.
                nbt.m_128359_("LootTable", ImportedBarrelLoot.SUPPLIES.toString());
            }
            // The list copy and the Lootr lookup happen once, at the first barrel, and are reused
            // for the rest.
            if (replaced == null) {
                replaced = new ArrayList<>(blocks);
                lootr = LootrBarrels.replacement(level.m_6018_());
            }

            // The Lootr block is used only when it exists, the table is exactly SUPPLIES and the
            // position is allowed; a barrel with any other table gets the fallback block.
            Block barrel = lootr != null
                    && ImportedBarrelLoot.SUPPLIES.toString().equals(nbt.m_128461_("LootTable"))
                    && LootrBarrels.allowedPosition(level.m_6018_(), info.f_74675_())
                    ? lootr
                    : Blocks.f_50618_;
            replaced.set(index, new StructureTemplate.StructureBlockInfo(
                    info.f_74675_(), barrel.m_152465_(info.f_74676_()), nbt));
        }

        // When no barrel was found, the original return value is left as it was.
        if (replaced != null) {
            callback.setReturnValue(replaced);
        }
    }
}
