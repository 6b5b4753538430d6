// Stand-in for Mine Mine no Mi's Race: a playable race and the sub-races it offers in the character creator.
package xyz.pixelatedw.mineminenomi.api.entities.charactercreator;

public class Race {
    private final Race[] subRaces;

    public Race(String id, Race... subRaces) {
        this.subRaces = subRaces;
    }

    public Race[] getSubRaces() {
        return this.subRaces;
    }
}
