// Stand-in for Forge's FMLConfig: the loader settings the mod reads.
package net.minecraftforge.fml.loading;

public class FMLConfig {
    public static String defaultConfigPath() {
        return "defaultconfigs";
    }
}
