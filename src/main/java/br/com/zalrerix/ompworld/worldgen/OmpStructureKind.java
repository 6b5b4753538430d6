/*
 * Structure variants chosen by OmpStructureCatalog; DESERT_CASTLE serves both Alabasta and the
 * ruin on HUGE islands.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum OmpStructureKind {
    STARTER_DOCK,
    PIRATE_BASE,
    MARINE_FORT,
    DESERT_CASTLE,
    CANDY_CASTLE,
    SNOW_FORT,
    BUBBLE_MARKET,
    SKY_TEMPLE,
    WANO_CASTLE,
    PUNK_LAB,
    PIRATE_SHIP,
    MARINE_BATTLESHIP,
    SEA_RUIN
}
