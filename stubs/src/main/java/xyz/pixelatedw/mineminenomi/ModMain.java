// Stand-in for Mine Mine no Mi's mod entry class: registers its items, fruits, effects, abilities and mobs and its player handlers.
package xyz.pixelatedw.mineminenomi;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import xyz.pixelatedw.mineminenomi.handlers.entity.PlayerCloneHandler;
import xyz.pixelatedw.mineminenomi.init.ModAbilities;
import xyz.pixelatedw.mineminenomi.init.ModEffects;
import xyz.pixelatedw.mineminenomi.init.ModEntities;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModItems;

@Mod(ModMain.PROJECT_ID)
public class ModMain {
    public static final String PROJECT_ID = "mineminenomi";

    public ModMain(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        ModAbilities.ABILITIES.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModFruits.FRUITS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        MinecraftForge.EVENT_BUS.register(PlayerCloneHandler.class);
    }
}
