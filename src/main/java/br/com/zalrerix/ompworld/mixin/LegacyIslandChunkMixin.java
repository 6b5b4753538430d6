/*
 * Before chunk NBT is upgraded, this calls LegacyIslandTerrain.preserveSingletonSections on the
 * tag. It does so only for one fixed dimension key and only when the target generator's key id
 * equals LegacyIslandTerrain.GENERATOR. The edit is made in place at the head of the method, so
 * the method's own upgrade work then runs on the changed tag.
 */
package br.com.zalrerix.ompworld.mixin;

import br.com.zalrerix.ompworld.worldgen.LegacyIslandTerrain;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStorage.class)
public abstract class LegacyIslandChunkMixin {

    /**
     * With require = 1, Mixin fails at load if neither listed name matches, rather than skipping
     * the hook silently.
     */
    @Inject(
            method = { "upgradeChunkTag", "m_188288_" },
            at = @At("HEAD"),
            remap = false,
            require = 1)
    private void ompworld$preserveLegacyPalette(
            ResourceKey<Level> worldKey,
            Supplier<DimensionDataStorage> storage,
            CompoundTag data,
            Optional<ResourceKey<Codec<? extends ChunkGenerator>>> targetGenerator,
            CallbackInfoReturnable<CompoundTag> callback) {
        // An absent target generator never triggers the edit, so chunks of other dimensions or
        // generators pass through untouched.
        if (worldKey == Level.f_46428_
                && targetGenerator.isPresent()
                && targetGenerator.get().m_135782_().equals(LegacyIslandTerrain.GENERATOR)) {
            LegacyIslandTerrain.preserveSingletonSections(data);
        }
    }
}
