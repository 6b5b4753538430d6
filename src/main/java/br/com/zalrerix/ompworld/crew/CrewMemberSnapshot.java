/*
 * One crew member as stored in the backup: id, username, captain flag.
 */
package br.com.zalrerix.ompworld.crew;

import java.util.UUID;

public record CrewMemberSnapshot(UUID uuid, String username, boolean captain) {
}
