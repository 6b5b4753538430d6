/*
 * Registers a world-creation editor for the mod's one_piece preset. When the preset context's
 * generator is a OnePieceChunkGenerator, the editor opens the options screen seeded with that
 * generator's options. Any other generator makes it return the parent screen unchanged.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterPresetEditorsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ompworld", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OnePieceWorldPresetEditor {
    private static final ResourceKey<WorldPreset> PRESET = ResourceKey.m_135785_(
            Registries.f_256729_,
            OmpWorld.id("one_piece")
    );

    private OnePieceWorldPresetEditor() {
    }

    @SubscribeEvent
    public static void register(RegisterPresetEditorsEvent event) {
        event.register(PRESET, (parent, context) -> {
            ChunkGenerator chunkGenerator = context.f_243796_().m_246737_();
            if (chunkGenerator instanceof OnePieceChunkGenerator generator) {
                return new OnePieceWorldOptionsScreen(
                        parent,
                        generator.worldOptions().toBuilder().structuresEnabled(parent.m_267748_().m_267615_()).build()
                );
            }
            return parent;
        });
    }
}
