/*
 * Identifies who earns score, either a crew or a single player, under a key of the form type:id.
 * forPlayer yields nothing for fake players and prefers the crew whenever it has a non-blank key.
 * Crew ids are normalized through IslandClaim.normalizeCrew, while player ids are the lowercased
 * UUID.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.integration.CrewInfo;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record ScoreTarget(String type, String id, String displayName, UUID playerId, UUID captainId) {
    private static final String CREW = "crew";
    private static final String PLAYER = "player";

    public static Optional<ScoreTarget> forPlayer(ServerPlayer player, Optional<CrewInfo> crew) {
        if (FakePlayerGuard.isFakePlayer(player)) {
            return Optional.empty();
        }
        if (crew.isPresent() && !crew.get().key().isBlank()) {
            return Optional.of(crew(crew.get()));
        }
        return Optional.of(player(player.m_20148_(), player.m_36316_().getName()));
    }

    public static ScoreTarget crew(CrewInfo crew) {
        String id = IslandClaim.normalizeCrew(crew.key());
        // Crew targets leave playerId null and reuse the normalized id as the display name.
        return new ScoreTarget(CREW, id, id, null, crew.captain());
    }

    public static ScoreTarget crew(String crewName, UUID captainId) {
        String id = IslandClaim.normalizeCrew(crewName);
        return new ScoreTarget(CREW, id, id, null, captainId);
    }

    public static ScoreTarget player(UUID uuid, String name) {
        // A null or blank name falls back to the UUID string for display.
        String display = name == null || name.isBlank() ? uuid.toString() : name;
        return new ScoreTarget(PLAYER, uuid.toString().toLowerCase(Locale.ROOT), display, uuid, null);
    }

    /**
     * Because ids are normalized or lowercased, equal crews or players always give the same key,
     * such as player:<lowercased uuid>.
     */
    public String key() {
        return type + ":" + id;
    }

    public String label() {
        return CREW.equals(type) ? "Tripulacao " + displayName : "Jogador " + displayName;
    }
}
