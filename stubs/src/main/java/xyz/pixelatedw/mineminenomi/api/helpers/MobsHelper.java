// Stand-in for Mine Mine no Mi's MobsHelper: shared mob constants such as the Nightmare Soldier textures.
package xyz.pixelatedw.mineminenomi.api.helpers;

import net.minecraft.resources.ResourceLocation;

public final class MobsHelper {
    public static final ResourceLocation[] NIGHTMARE_SOLDIER_TEXTURES = {
            new ResourceLocation("mineminenomi", "textures/models/zoanmorph/nightmare_soldier.png")
    };

    private MobsHelper() {
    }
}
