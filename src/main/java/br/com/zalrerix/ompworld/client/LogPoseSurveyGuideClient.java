/*
 * Client-side survey guide. It keeps the tracked guide from the latest Log Pose snapshot, finds
 * that guide's nearest unmasked point within 2048 blocks, and draws the point's number, distance,
 * direction and coordinates as a HUD box. While a Log Pose is held and no screen is open, a tick
 * countdown asks the server for a refresh every 20 ticks. Each snapshot passed to accept resets
 * the age. A guide older than 60 ticks, or no held Log Pose, yields no point, so both the HUD box
 * and the compass fallback drop out.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.logpose.LogPoseNetwork;
import br.com.zalrerix.ompworld.logpose.LogPoseSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ompworld", value = Dist.CLIENT)
public final class LogPoseSurveyGuideClient {
    /**
     * This holds a copy of the tracked guide entry, or an empty tag when none is tracked.
     */
    private static CompoundTag guide = new CompoundTag();
    /**
     * This counts ticks since the last snapshot; starting at 100 keeps nearest() empty until a
     * first snapshot arrives.
     */
    private static int age = 100;
    /**
     * This is the tick countdown to the next refresh request; at 0 the first eligible tick
     * requests at once.
     */
    private static int refresh;

    private LogPoseSurveyGuideClient() {
    }

    public static void accept(LogPoseSnapshot snapshot) {
        // The old guide is cleared first, so a snapshot with no tracked entry leaves none, and
        // only the first tracked entry is kept.
        guide = new CompoundTag();
        age = 0;
        ListTag guides = snapshot.travel().m_128437_("surveyGuides", 10);
        for (int i = 0; i < guides.size(); i++) {
            CompoundTag candidate = guides.m_128728_(i);
            if (candidate.m_128471_("tracked")) {
                guide = candidate.m_6426_();
                return;
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        age++;
        if (!LogPoseClient.hasHeldLogPose()) {
            // Putting the Log Pose away drops the guide and zeroes the countdown, so holding it
            // again requests a refresh on the first tick with no screen open.
            guide = new CompoundTag();
            refresh = 0;
            return;
        }
        // The countdown only runs while no screen is open.
        if (Minecraft.m_91087_().f_91080_ == null && --refresh <= 0) {
            refresh = 20;
            LogPoseNetwork.requestRefresh();
        }
    }

    public static CompoundTag nearest() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || age > 60 || !LogPoseClient.hasHeldLogPose()) {
            return new CompoundTag();
        }

        ListTag points = guide.m_128437_("points", 10);
        CompoundTag result = new CompoundTag();
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            // Points whose bit is set in the mask are skipped.
            if ((guide.m_128451_("mask") & (1 << i)) != 0) {
                continue;
            }
            CompoundTag point = points.m_128728_(i);
            double candidate = Math.hypot(
                    point.m_128451_("x") - player.m_20185_(),
                    point.m_128451_("z") - player.m_20189_()
            );
            if (candidate < distance) {
                distance = candidate;
                result = point.m_6426_();
                // The number is the point's 1-based position in the list and still counts masked
                // points, so the third point stays "3" even when the first is masked.
                result.m_128405_("number", i + 1);
            }
        }
        // The result is empty when every point is masked or the list is empty (distance stays
        // MAX_VALUE), or when the nearest point lies beyond 2048 blocks.
        return distance > 2048.0 ? new CompoundTag() : result;
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn while any screen is open or while the HUD is hidden.
        if (minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) {
            return;
        }
        CompoundTag point = nearest();
        if (point.m_128456_()) {
            return;
        }

        double dx = point.m_128451_("x") - minecraft.f_91074_.m_20185_();
        double dz = point.m_128451_("z") - minecraft.f_91074_.m_20189_();
        String[] directions = new String[]{"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
        // The bearing is rounded to eighths of a turn with +Z as south. For example, dx 0 and dz
        // 10 gives π/2, times 4/π is 2, which selects "S". floorMod maps negative indices, such as
        // -2, to 6 ("N").
        String direction = directions[Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 4.0 / Math.PI), 8)];
        Component title = Component.m_237110_(
                "screen.ompworld.log_pose.quests.guide",
                point.m_128451_("number"),
                (int) Math.round(Math.hypot(dx, dz)),
                direction
        );
        Component coordinates = Component.m_237110_(
                "screen.ompworld.log_pose.quests.guide_coords",
                point.m_128451_("x"),
                point.m_128451_("z"),
                guide.m_128451_("reach")
        );
        // The box fits the wider line plus 16 px of padding but never exceeds the screen width
        // minus 16; the text is then cut to the box width minus 12.
        int width = Math.min(
                graphics.m_280182_() - 16,
                Math.max(minecraft.f_91062_.m_92852_(title), minecraft.f_91062_.m_92852_(coordinates)) + 16
        );
        int left = (graphics.m_280182_() - width) / 2;
        graphics.m_280509_(left, 52, left + width, 82, 0xD009141F);
        graphics.m_280056_(minecraft.f_91062_, minecraft.f_91062_.m_92834_(title.getString(), width - 12),
                left + 6, 57, 0x77D7E3, false);
        graphics.m_280056_(minecraft.f_91062_,
                minecraft.f_91062_.m_92834_(coordinates.getString(), width - 12),
                left + 6, 70, 0xF2EEDF, false);
    }
}
