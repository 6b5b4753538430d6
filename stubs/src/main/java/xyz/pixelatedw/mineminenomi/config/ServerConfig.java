// Stand-in for Mine Mine no Mi's ServerConfig: the server-side settings the addon reads, as plain fields.
package xyz.pixelatedw.mineminenomi.config;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Fixed defaults that only assignment in code changes, whereas the mod reads these settings from
 * its Forge server config file.
 */
public final class ServerConfig {
    public static int dorikiLimit = 10_000;
    public static int hakiExpLimit = 1_000;
    public static double dorikiKeepPercentage = 50.0D;
    public static int fruitsLimitInInventory = 1;
    public static double maxHealthBonusAtDorikiLimit = 80.0D;
    public static boolean removeFruitOnDeath = true;
    public static final Set<ResourceLocation> BANNED_ABILITIES = new HashSet<>();

    private ServerConfig() {
    }

    public static int getDorikiLimit() {
        return dorikiLimit;
    }

    public static int getHakiExpLimit() {
        return hakiExpLimit;
    }

    public static double getDorikiKeepPercentage() {
        return dorikiKeepPercentage;
    }

    public static int getFruitsLimitInInventory() {
        return fruitsLimitInInventory;
    }

    public static double getMaxHealthBonusAtDorikiLimit() {
        return maxHealthBonusAtDorikiLimit;
    }

    public static Set<ResourceLocation> getBannedAbilities() {
        return BANNED_ABILITIES;
    }
}
