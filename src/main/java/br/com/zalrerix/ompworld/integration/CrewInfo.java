package br.com.zalrerix.ompworld.integration;

import br.com.zalrerix.ompworld.claim.IslandClaim;

import java.util.UUID;

/**
 * A crew as claims see it. The captain may be null when the crew reports none.
 */
public record CrewInfo(String name, UUID captain, int members) {
    /**
     * The normalized crew id that claims store as owner, trust and score key.
     */
    public String key() {
        return IslandClaim.normalizeCrew(name);
    }
}
