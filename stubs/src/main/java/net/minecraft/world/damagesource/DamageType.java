// Stand-in for Minecraft's DamageType: the message id of one kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
    public String m_19385_() {
        return f_268677_;
    }
}
