/*
 * Mixin accessor that exposes PlayerList's method m_6765_, which takes a ServerPlayer, to other
 * code as ompworld$saveQuestPlayer.
 */
package br.com.zalrerix.ompworld.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface LogPosePlayerSaveInvoker {
    @Invoker(value = "m_6765_", remap = false)
    void ompworld$saveQuestPlayer(ServerPlayer player);
}
