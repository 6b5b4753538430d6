// Stand-in for Mine Mine no Mi's IAbility: an ability instance that knows its core.
package xyz.pixelatedw.mineminenomi.api.abilities;

public interface IAbility {
    AbilityCore<?> getCore();
}
