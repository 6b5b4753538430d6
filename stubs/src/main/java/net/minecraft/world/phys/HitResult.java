// Stand-in for Minecraft's HitResult: where a ray hit something.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected HitResult(Vec3 location) {
    }
}
