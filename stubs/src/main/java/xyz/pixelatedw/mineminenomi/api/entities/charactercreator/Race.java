// Stand-in for Mine Mine no Mi's Race: a playable race and the sub-races it offers in the character creator.
package xyz.pixelatedw.mineminenomi.api.entities.charactercreator;

public class Race {
    private final String id;
    private final Race[] subRaces;

    public Race(String id, Race... subRaces) {
        this.id = id;
        this.subRaces = subRaces;
    }

    public String getId() {
        return this.id;
    }

    public Race[] getSubRaces() {
        return this.subRaces;
    }
}
