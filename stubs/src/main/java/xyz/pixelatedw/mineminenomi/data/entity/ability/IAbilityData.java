// Stand-in for Mine Mine no Mi's IAbilityData: the abilities an entity has unlocked, equipped and running passively.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.List;
import java.util.function.Predicate;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public interface IAbilityData {
    boolean hasUnlockedAbility(AbilityCore<?> core);

    boolean addUnlockedAbility(AbilityCore<?> core);

    List<AbilityCore<?>> getUnlockedAbilities();

    void clearUnlockedAbilities(Predicate<AbilityCore<?>> filter);

    List<IAbility> getEquippedAbilities();

    void addEquippedAbility(IAbility ability);

    void clearEquippedAbilities(Predicate<IAbility> filter);

    List<IAbility> getPassiveAbilities();

    void addPassiveAbility(IAbility ability);

    void clearPassiveAbilities(Predicate<IAbility> filter);
}
