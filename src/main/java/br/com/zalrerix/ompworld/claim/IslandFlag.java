/*
 * Defines the per-island permission flags, each with a default value, and converts between
 * constant names and lowercase hyphenated ids, so that byId reverses id.
 */
package br.com.zalrerix.ompworld.claim;

import java.util.Locale;

public enum IslandFlag {
    BUILD(false),
    CONTAINERS(false),
    INTERACT(true),
    EXPLOSIONS(false),
    FIRE_SPREAD(false),
    PVP(true),
    MOB_GRIEFING(true);

    public final boolean defaultValue;

    IslandFlag(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Matching ignores case and maps hyphens back to underscores; an unknown id returns null, and
     * a null id throws.
     */
    public static IslandFlag byId(String id) {
        String normalized = id.toUpperCase(Locale.ROOT).replace('-', '_');
        for (IslandFlag flag : values()) {
            if (flag.name().equals(normalized)) {
                return flag;
            }
        }
        return null;
    }
}
