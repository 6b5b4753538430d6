// Stand-in for Minecraft's LevelLightEngine: light updates (no lighting is simulated, so checks do nothing).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}
