// Stand-in for Mine Mine no Mi's AbilityCategory: the group an ability belongs to, with filters for it.
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.function.Predicate;

public enum AbilityCategory {
    DEVIL_FRUITS;

    public Predicate<AbilityCore<?>> isCorePartofCategory() {
        return core -> core != null && core.getCategory() == this;
    }

    public Predicate<IAbility> isAbilityPartofCategory() {
        return ability -> ability != null && ability.getCore() != null && ability.getCore().getCategory() == this;
    }
}
