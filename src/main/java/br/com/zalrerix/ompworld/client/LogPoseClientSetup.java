/*
 * Client mod-bus setup for the Log Pose, which registers two things. The first is an "angle" item
 * property that turns a target into a compass angle in [0, 1); the target is the nearest survey
 * point when the holder is the local player, otherwise the stack's own navigation target. The
 * second is a HUD overlay drawn by the survey guide above all other overlays. The angle comes from
 * the target's X/Z offset, shortened across the world border when the stack says it wraps,
 * measured against the holder's yaw.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.logpose.LogPoseItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "ompworld", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LogPoseClientSetup {
    private static final ResourceLocation ANGLE = new ResourceLocation("angle");

    private LogPoseClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Forge queues the work to run on the main thread instead of inside the parallel setup
        // event.
        event.enqueueWork(() -> ItemProperties.register(
                OmpWorld.LOG_POSE.get(),
                ANGLE,
                LogPoseClientSetup::compassAngle
        ));
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("log_pose_survey", (gui, graphics, partialTick, width, height) ->
                LogPoseSurveyGuideClient.render(graphics));
    }

    private static float compassAngle(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        // The needle rests at 0 when there is no level or holder, outside the overworld, or when
        // the stack has no navigation target.
        if (level == null || entity == null || level.m_46472_() != Level.f_46428_ || !LogPoseItem.hasNavigationTarget(stack)) {
            return 0.0F;
        }

        // The local player's compass points at the nearest survey point when one is available.
        CompoundTag survey = entity == Minecraft.m_91087_().f_91074_
                ? LogPoseSurveyGuideClient.nearest()
                : new CompoundTag();
        // An empty survey tag means no nearby point, so the stack's target X is used instead.
        double dx = (survey.m_128456_() ? LogPoseItem.targetX(stack) : survey.m_128451_("x")) - entity.m_20185_();
        double circumference = LogPoseItem.targetWorldRadius(stack) * 2.0;
        // Wrapping takes the shorter way round: with a world radius of 1000 the circumference is
        // 2000, so a dx of 1500 becomes -500.
        if (LogPoseItem.targetBorderWrapping(stack) && dx > circumference / 2.0) {
            dx -= circumference;
        } else if (LogPoseItem.targetBorderWrapping(stack) && dx < -circumference / 2.0) {
            dx += circumference;
        }
        double dz = (survey.m_128456_() ? LogPoseItem.targetZ(stack) : survey.m_128451_("z")) - entity.m_20189_();
        // The Z axis wraps the same way, using twice the world's half height as its circumference.
        double northSouthCircumference = LogPoseItem.targetWorldHalfHeight(stack) * 2.0;
        if (LogPoseItem.targetBorderWrapping(stack) && dz > northSouthCircumference / 2.0) {
            dz -= northSouthCircumference;
        } else if (LogPoseItem.targetBorderWrapping(stack) && dz < -northSouthCircumference / 2.0) {
            dz += northSouthCircumference;
        }
        // atan2 gives the bearing in turns, and yaw is also turned into a fraction of a turn in
        // [0, 1). For example, a target due south (angle 0.25) while facing yaw 0 gives 0.5 - (0 -
        // 0.25 - 0.25) = 1.0, which wraps to 0.0.
        double targetAngle = Math.atan2(dz, dx) / (Math.PI * 2.0);
        double yaw = Mth.m_14109_(entity.m_146908_() / 360.0, 1.0);
        return Mth.m_14091_((float) (0.5 - (yaw - 0.25 - targetAngle)), 1.0F);
    }
}
