// Stand-in for Mine Mine no Mi's AbilityDataBase: the per-entity ability lists.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class AbilityDataBase implements IAbilityData {
    private final List<AbilityCore<?>> unlocked = new ArrayList<>();
    private final List<IAbility> equipped = new ArrayList<>();
    private final List<IAbility> passive = new ArrayList<>();

    @Override
    public boolean hasUnlockedAbility(AbilityCore<?> core) {
        return core != null && this.unlocked.contains(core);
    }

    @Override
    public boolean addUnlockedAbility(AbilityCore<?> core) {
        if (core == null || this.unlocked.contains(core)) {
            return false;
        }
        return this.unlocked.add(core);
    }

    @Override
    public List<AbilityCore<?>> getUnlockedAbilities() {
        return this.unlocked;
    }

    @Override
    public void clearUnlockedAbilities(Predicate<AbilityCore<?>> filter) {
        this.unlocked.removeIf(filter);
    }

    @Override
    public List<IAbility> getEquippedAbilities() {
        return this.equipped;
    }

    @Override
    public void addEquippedAbility(IAbility ability) {
        this.equipped.add(ability);
    }

    @Override
    public void clearEquippedAbilities(Predicate<IAbility> filter) {
        this.equipped.removeIf(filter);
    }

    @Override
    public List<IAbility> getPassiveAbilities() {
        return this.passive;
    }

    @Override
    public void addPassiveAbility(IAbility ability) {
        this.passive.add(ability);
    }

    @Override
    public void clearPassiveAbilities(Predicate<IAbility> filter) {
        this.passive.removeIf(filter);
    }
}
