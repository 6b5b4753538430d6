// Stand-in for Mine Mine no Mi's AnimationDataBase: the animations an entity is currently playing.
package xyz.pixelatedw.mineminenomi.data.entity.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.api.animations.AnimationId;

public class AnimationDataBase {
    private LivingEntity owner;
    private final Map<AnimationId<?>, Integer> playing = new LinkedHashMap<>();

    public AnimationDataBase(LivingEntity owner) {
        this.owner = owner;
    }

    public void startAnimation(AnimationId<?> animationId, int ticks, boolean priority) {
        if (priority || !this.playing.containsKey(animationId)) {
            this.playing.put(animationId, ticks);
        }
    }
}
