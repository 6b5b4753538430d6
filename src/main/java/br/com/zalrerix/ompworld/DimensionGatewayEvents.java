/*
 * Keeps Nether and End travel in worlds built by OnePieceChunkGenerator to fixed gateway areas,
 * and moves players coming back from those dimensions to fixed overworld spots. Three event
 * handlers share the isOnePieceWorld test and the DimensionGatewayLayout geometry. Departures are
 * checked for location first, then for Doriki and Haki progress when enforced. Each refusal
 * cancels the event and tells the player why in their language.
 */
package br.com.zalrerix.ompworld;

import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.DimensionGatewayLayout;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DimensionGatewayEvents {
    /**
     * Fractions of MineMineNoMiBridge.baseDorikiLimit() rather than absolute Doriki;
     * hasBaseDorikiProgress multiplies them by the limit.
     */
    private static final double NETHER_DORIKI_REQUIREMENT = 0.50D;
    private static final double END_DORIKI_REQUIREMENT = 1.00D;

    /**
     * Progress checks need both this flag and OmpFeatureGates.mmnmServerRules() to be true, but
     * location checks apply either way.
     */
    private final boolean enforceMmnmRequirements;

    public DimensionGatewayEvents(boolean enforceMmnmRequirements) {
        this.enforceMmnmRequirements = enforceMmnmRequirements;
    }

    /**
     * Cancels a portal forming in the overworld of a One Piece world unless its block x and z lie
     * inside the Nether gateway; portals in other dimensions or generators are left alone.
     */
    @SubscribeEvent
    public void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !this.isOnePieceWorld(level)) {
            return;
        }

        BlockPos pos = event.getPos();
        if (level.m_46472_() == Level.f_46428_
                && !DimensionGatewayLayout.isInsideNetherGateway(pos.m_123341_(), pos.m_123343_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only checks server players leaving the overworld of a One Piece world; trips to other
     * targets, or trips starting elsewhere, pass unchanged.
     */
    @SubscribeEvent
    public void onTravelToDimension(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player) || !this.isOnePieceWorld(player.m_284548_())) {
            return;
        }

        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            return;
        }

        if (event.getDimension().equals(Level.f_46429_)) {
            validateNetherAccess(event, player);
        } else if (event.getDimension().equals(Level.f_46430_)) {
            validateEndAccess(event, player);
        }
    }

    /**
     * After arrival from the Nether or End, the player is moved to the matching return spot
     * computed from overworld.m_7328_(), replacing the normal arrival point.
     */
    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getTo().equals(Level.f_46428_)) {
            return;
        }

        // The One Piece test must be made on the overworld itself, so it is fetched from the
        // server; a null result ends the handler.
        ServerLevel overworld = player.f_8924_.m_129880_(Level.f_46428_);
        if (overworld == null || !this.isOnePieceWorld(overworld)) {
            return;
        }

        if (event.getFrom().equals(Level.f_46429_)) {
            teleportReturn(player, DimensionGatewayLayout.netherReturnPos(overworld.m_7328_()),
                    "Retorno ao South Blue: Ilha Infernal.");
        } else if (event.getFrom().equals(Level.f_46430_)) {
            teleportReturn(player, DimensionGatewayLayout.endReturnPos(overworld.m_7328_()),
                    "Retorno ao North Blue: Ilha do Fim.");
        }
    }

    /**
     * Only x and z are tested, so any height in the gateway counts; a player in the wrong place
     * sees only the location message.
     */
    private void validateNetherAccess(EntityTravelToDimensionEvent event, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        if (!DimensionGatewayLayout.isInsideNetherGateway(pos.m_123341_(), pos.m_123343_())) {
            deny(event, player,
                    "O Nether so pode ser acessado pela Ilha Infernal no South Blue.",
                    "The Nether can only be accessed from the Infernal Island in South Blue.");
            return;
        }

        if (this.enforceMmnmRequirements && OmpFeatureGates.mmnmServerRules()
                && !hasBaseDorikiProgress(player, NETHER_DORIKI_REQUIREMENT)) {
            deny(event, player,
                    "Voce precisa de pelo menos 50.000 Doriki para entrar no Nether.",
                    "You need at least 50,000 Doriki to enter the Nether.");
        }
    }

    /**
     * The End gateway is tested in three dimensions; failing any one of Doriki, max Busoshoku or
     * max Kenbunshoku gives one combined message.
     */
    private void validateEndAccess(EntityTravelToDimensionEvent event, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        if (!DimensionGatewayLayout.isInsideEndDungeon(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            deny(event, player,
                    "O End so pode ser acessado pela dungeon da Ilha do Fim no North Blue.",
                    "The End can only be accessed from the End Island dungeon in North Blue.");
            return;
        }

        if (this.enforceMmnmRequirements && OmpFeatureGates.mmnmServerRules()
                && (!hasBaseDorikiProgress(player, END_DORIKI_REQUIREMENT)
                || !MineMineNoMiBridge.hasMaxBusoshoku(player)
                || !MineMineNoMiBridge.hasMaxKenbunshoku(player))) {
            deny(event, player,
                    "O End exige 100.000 Doriki e Busoshoku/Kenbunshoku no rank maximo.",
                    "The End requires 100,000 Doriki and max Busoshoku/Kenbunshoku.");
        }
    }

    /**
     * For example, a limit of 10,000 with 0.50 needs 5,000, and 4,999.9995 still passes because of
     * the added 0.001.
     */
    private boolean hasBaseDorikiProgress(ServerPlayer player, double requiredProgress) {
        double requiredDoriki = MineMineNoMiBridge.baseDorikiLimit() * requiredProgress;
        // Small tolerance against floating point rounding.
        return MineMineNoMiBridge.currentDoriki(player) + 0.001D >= requiredDoriki;
    }

    /**
     * Cancelling stops the dimension change; the text is chosen per player by OmpMessages.
     */
    private void deny(EntityTravelToDimensionEvent event, ServerPlayer player, String pt, String en) {
        event.setCanceled(true);
        player.m_5661_(OmpMessages.component(player, pt, en), true);
    }

    private void teleportReturn(ServerPlayer player, BlockPos pos, String message) {
        // Load the target chunk before moving the player there.
        player.m_284548_().m_46865_(pos);
        // Adding 0.5 to x and z puts the player in the middle of the block column instead of its
        // corner.
        player.m_6021_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        player.m_5661_(OmpMessages.component(player, message, message), true);
    }

    private boolean isOnePieceWorld(ServerLevel level) {
        return level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator;
    }
}
