/*
 * Client-side handling of incoming Log Pose snapshots. Each snapshot first goes to the survey
 * guide. It then opens the Log Pose screen, updates it, or closes it, depending on two checks:
 * whether the snapshot is for the One Piece world, and whether the local player is alive in the
 * overworld holding a Log Pose in either hand.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.logpose.LogPoseSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LogPoseClient {
    private LogPoseClient() {
    }

    public static void open(LogPoseSnapshot snapshot) {
        LogPoseSurveyGuideClient.accept(snapshot);
        Minecraft minecraft = Minecraft.m_91087_();
        // If either check fails, nothing opens, but the guide has already taken the snapshot.
        if (!snapshot.onePieceWorld() || !hasHeldLogPose()) {
            return;
        }

        // An already open Log Pose screen gets the new snapshot instead of being replaced by a new
        // one.
        if (minecraft.f_91080_ instanceof LogPoseScreen screen) {
            screen.updateSnapshot(snapshot);
        } else {
            minecraft.m_91152_(new LogPoseScreen(snapshot));
        }
    }

    public static void refresh(LogPoseSnapshot snapshot) {
        LogPoseSurveyGuideClient.accept(snapshot);
        Minecraft minecraft = Minecraft.m_91087_();
        // This only acts on a Log Pose screen that is already open; otherwise it just feeds the
        // guide.
        if (!(minecraft.f_91080_ instanceof LogPoseScreen screen)) {
            return;
        }
        if (snapshot.onePieceWorld() && hasHeldLogPose()) {
            screen.updateSnapshot(snapshot);
        } else {
            // The screen closes itself once the snapshot or the held-item check no longer holds.
            screen.m_7379_();
        }
    }

    public static boolean hasHeldLogPose() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_6084_()
                && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_46472_() == Level.f_46428_
                && (minecraft.f_91074_.m_21205_().m_150930_(OmpWorld.LOG_POSE.get())
                || minecraft.f_91074_.m_21206_().m_150930_(OmpWorld.LOG_POSE.get()));
    }
}
