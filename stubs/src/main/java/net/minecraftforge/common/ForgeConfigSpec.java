// Stand-in for Forge's ForgeConfigSpec: only the boolean config value other mods expose.
package net.minecraftforge.common;

import java.util.function.Supplier;

public class ForgeConfigSpec {
    public static class BooleanValue implements Supplier<Boolean> {
        private volatile boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        @Override
        public Boolean get() {
            return value;
        }

        public void set(boolean newValue) {
            value = newValue;
        }
    }
}
