// Stand-in for Mine Mine no Mi's CharacterCreatorScreen: the race and sub-race selection state of the character creator.
package xyz.pixelatedw.mineminenomi.ui.screens;

import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Race;

public class CharacterCreatorScreen {
    private Race[] subRaces;
    private int subRaceIndex;
    private Race subRace;

    public CharacterCreatorScreen(Race race) {
        this.subRaces = race == null ? null : race.getSubRaces();
    }

    public void increaseSubRace() {
        this.subRaceIndex = (this.subRaceIndex + 1) % this.subRaces.length;
        this.updateSubRaceSelection();
    }

    public void decreaseSubRace() {
        this.subRaceIndex = (this.subRaceIndex - 1 + this.subRaces.length) % this.subRaces.length;
        this.updateSubRaceSelection();
    }

    public void updateSubRaceSelection() {
        this.subRace = this.subRaces[this.subRaceIndex];
    }
}
