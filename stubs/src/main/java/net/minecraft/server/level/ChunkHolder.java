// Stand-in for Minecraft's ChunkHolder: here only the failure answer of a chunk request.
package net.minecraft.server.level;

public class ChunkHolder {
    public static final ChunkLoadingFailure f_139996_ = new ChunkLoadingFailure() {
        @Override
        public String toString() {
            return "UNLOADED";
        }
    };

    public interface ChunkLoadingFailure {
    }
}
