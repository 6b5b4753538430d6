// Stand-in for Minecraft's Abilities: what a player's game mode lets it do.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;

    /**
     * Fly and walk speeds are neither saved nor loaded here, unlike Minecraft.
     */
    public void m_35945_(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", f_35934_);
        abilities.m_128379_("flying", f_35935_);
        abilities.m_128379_("mayfly", f_35936_);
        abilities.m_128379_("instabuild", f_35937_);
        abilities.m_128379_("mayBuild", f_35938_);
        tag.m_128365_("abilities", abilities);
    }

    public void m_35950_(CompoundTag tag) {
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag abilities = tag.m_128469_("abilities");
        f_35934_ = abilities.m_128471_("invulnerable");
        f_35935_ = abilities.m_128471_("flying");
        f_35936_ = abilities.m_128471_("mayfly");
        f_35937_ = abilities.m_128471_("instabuild");
        if (abilities.m_128441_("mayBuild")) f_35938_ = abilities.m_128471_("mayBuild");
    }
}
