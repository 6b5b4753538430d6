package br.com.zalrerix.ompworld.crew;

import java.util.List;

/**
 * The creation date is in seconds. Member order matters: without a flagged captain the first
 * member is taken as captain.
 */
public record CrewSnapshot(String name, long creationDate, List<CrewMemberSnapshot> members) {
}
