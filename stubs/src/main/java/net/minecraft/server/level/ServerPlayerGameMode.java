// Stand-in for Minecraft's ServerPlayerGameMode: a server player's current and previous game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    public GameType m_9293_() {
        return previousGameModeForPlayer;
    }

    public void setGameModes(GameType gameMode, GameType previousGameMode) {
        previousGameModeForPlayer = previousGameMode;
        gameModeForPlayer = gameMode;
        // Unlike Minecraft, no player is told of the new mode.
        gameMode.m_46398_(f_9245_.m_150110_());
    }
}
