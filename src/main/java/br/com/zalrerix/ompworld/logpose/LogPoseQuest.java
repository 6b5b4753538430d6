package br.com.zalrerix.ompworld.logpose;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * One personalized quest and its saved form. Quests are compared by identity: a journal snapshot
 * shares the same objects, so equals is not overridden.
 */
final class LogPoseQuest {
    final String id;
    final long serial;
    final String islandId;
    final LogPoseTask task;
    final int target;
    final long doriki;
    final long belly;
    final boolean legacy;
    int progress;
    int surveyMask;
    final Set<Long> locations = new HashSet<>();
    /**
     * Set once a claim has written its journal and is paying. It stays set if the completion is
     * not stored, so the screen offers a retry.
     */
    boolean rewardIntent;

    LogPoseQuest(String id, long serial, String islandId, LogPoseTask task, int target, long doriki,
            long belly, boolean legacy) {
        this.id = id;
        this.serial = serial;
        this.islandId = islandId;
        this.task = task;
        this.target = target;
        this.doriki = doriki;
        this.belly = belly;
        this.legacy = legacy;
    }

    boolean ready() {
        return progress >= target;
    }

    /**
     * Progress is not capped at the target; the screen shows at most the target. Returns whether
     * the progress changed.
     */
    boolean add(int amount) {
        int before = progress;
        progress = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) progress + amount));
        return progress != before;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128356_("serial", serial);
        tag.m_128359_("island", islandId);
        tag.m_128359_("task", task.name());
        tag.m_128405_("target", target);
        tag.m_128356_("doriki", doriki);
        tag.m_128356_("belly", belly);
        tag.m_128379_("legacy", legacy);
        tag.m_128405_("progress", progress);
        tag.m_128405_("surveyMask", surveyMask);
        tag.m_128388_("locations", locations.stream().mapToLong(Long::longValue).toArray());
        tag.m_128379_("rewardIntent", rewardIntent);
        return tag;
    }

    /**
     * Null for a quest that cannot be read: a blank id or one past the 64 characters the snapshot
     * sends, an unknown task, a blank island id or one past 128 characters, or a target below 1.
     */
    static LogPoseQuest load(CompoundTag tag) {
        String id = tag.m_128461_("id");
        String islandId = tag.m_128461_("island");
        LogPoseTask task;
        try {
            task = LogPoseTask.valueOf(tag.m_128461_("task"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        if (id.isBlank() || id.length() > 64 || islandId.isBlank() || islandId.length() > 128
                || tag.m_128451_("target") <= 0) return null;
        LogPoseQuest quest = new LogPoseQuest(id, tag.m_128454_("serial"), islandId, task,
                tag.m_128451_("target"), tag.m_128454_("doriki"), tag.m_128454_("belly"), tag.m_128471_("legacy"));
        quest.progress = Math.max(0, tag.m_128451_("progress"));
        quest.surveyMask = tag.m_128451_("surveyMask");
        for (long position : tag.m_128467_("locations")) quest.locations.add(position);
        quest.rewardIntent = tag.m_128471_("rewardIntent");
        return quest;
    }
}
