/*
 * Carries an island id as a message, written to and read back from a FriendlyByteBuf.
 */
package br.com.zalrerix.ompworld.logpose;

import net.minecraft.network.FriendlyByteBuf;

public record LogPoseDestinationRequest(String islandId) {
    public LogPoseDestinationRequest {
        // A null id becomes an empty string, so encode never receives null.
        islandId = islandId == null ? "" : islandId;
    }

    public void encode(FriendlyByteBuf buffer) {
        // Uses the same 128 limit as decode.
        buffer.m_130072_(islandId, 128);
    }

    public static LogPoseDestinationRequest decode(FriendlyByteBuf buffer) {
        return new LogPoseDestinationRequest(buffer.m_130136_(128));
    }
}
