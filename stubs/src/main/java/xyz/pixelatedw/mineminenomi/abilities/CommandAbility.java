// Stand-in for Mine Mine no Mi's CommandAbility: the command ability granted with some fruits, and its registry entry.
package xyz.pixelatedw.mineminenomi.abilities;

import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.init.ModAbilities;

public class CommandAbility implements IAbility {
    public static final RegistryObject<AbilityCore<CommandAbility>> INSTANCE = ModAbilities.COMMAND;

    private final AbilityCore<CommandAbility> core;

    public CommandAbility(AbilityCore<CommandAbility> core) {
        this.core = core;
    }

    @Override
    public AbilityCore<?> getCore() {
        return this.core;
    }
}
