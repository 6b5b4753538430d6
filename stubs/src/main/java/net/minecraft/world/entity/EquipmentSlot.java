// Stand-in for Minecraft's EquipmentSlot: the hand slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0), OFFHAND(1);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    public int m_20749_() {
        return index;
    }
}
