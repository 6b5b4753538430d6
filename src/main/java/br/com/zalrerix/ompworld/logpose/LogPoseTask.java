/*
 * Lists the island task kinds. Each pairs a fixed target count with a screen translation key,
 * exposed through target() and translationKey(). SURVEY's target of 3 equals the number of points
 * LogPoseSurvey places.
 */
package br.com.zalrerix.ompworld.logpose;

public enum LogPoseTask {
    SURVEY(3, "screen.ompworld.log_pose.task.survey"),
    DEFEAT_MOBS(3, "screen.ompworld.log_pose.task.defeat_mobs"),
    WRITE_BOOK(1, "screen.ompworld.log_pose.task.write_book"),
    BUILD(6, "screen.ompworld.log_pose.task.build"),
    BREAK(6, "screen.ompworld.log_pose.task.break"),
    SLEEP(1, "screen.ompworld.log_pose.task.sleep"),
    EAT(2, "screen.ompworld.log_pose.task.eat"),
    FISH(1, "screen.ompworld.log_pose.task.fish"),
    OPEN_CONTAINER(2, "screen.ompworld.log_pose.task.open_container"),
    TRAVEL(160, "screen.ompworld.log_pose.task.travel"),
    VISIT(1, "screen.ompworld.log_pose.task.visit");

    public static final int REQUIRED_COMPLETED_TASKS = 5;
    public static final int LEGACY_TASK_COUNT = 10;

    /**
     * Set once for each constant from its constructor arguments and never changed afterwards.
     */
    private final int target;
    private final String translationKey;

    LogPoseTask(int target, String translationKey) {
        this.target = target;
        this.translationKey = translationKey;
    }

    public int target() {
        return target;
    }

    public String translationKey() {
        return translationKey;
    }
}
