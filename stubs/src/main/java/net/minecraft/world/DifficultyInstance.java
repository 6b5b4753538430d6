// Stand-in for Minecraft's DifficultyInstance: the difficulty at a place, as the level reports it.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final long levelTime;
    private final long chunkInhabitedTime;
    private final float moonBrightness;

    /**
     * The inputs are only stored, while Minecraft computes an effective difficulty from them in
     * its constructor.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.levelTime = levelTime;
        this.chunkInhabitedTime = chunkInhabitedTime;
        this.moonBrightness = moonBrightness;
    }

    @Override
    public String toString() {
        return "DifficultyInstance[" + base + ", time=" + levelTime + ", inhabited=" + chunkInhabitedTime + ", moon=" + moonBrightness + "]";
    }
}
