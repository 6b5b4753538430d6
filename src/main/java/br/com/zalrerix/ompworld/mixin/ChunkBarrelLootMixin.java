/*
 * Wraps chunk deserialization so imported barrels are handled on both sides of the read.
 * LootrBarrels.prepare gets the level, position and raw chunk NBT before the chunk is built.
 * LootrBarrels.finish gets the POI manager with the same position and NBT once the read returns.
 */
package br.com.zalrerix.ompworld.mixin;

import br.com.zalrerix.ompworld.loot.LootrBarrels;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkSerializer.class)
public abstract class ChunkBarrelLootMixin {

    /**
     * Both names of the read method are listed with remapping off, so the hook binds to whichever
     * one the runtime has.
     */
    @Inject(method = { "m_188230_", "read" }, at = @At("HEAD"), remap = false)
    private static void ompworld$prepareImportedBarrels(ServerLevel level, PoiManager poiManager, ChunkPos chunkPos, CompoundTag nbt, CallbackInfoReturnable<ProtoChunk> cir) {
        LootrBarrels.prepare(level, chunkPos, nbt);
    }

    @Inject(method = { "m_188230_", "read" }, at = @At("RETURN"), remap = false)
    private static void ompworld$finishImportedBarrels(ServerLevel level, PoiManager poiManager, ChunkPos chunkPos, CompoundTag nbt, CallbackInfoReturnable<ProtoChunk> cir) {
        LootrBarrels.finish(poiManager, chunkPos, nbt);
    }
}
