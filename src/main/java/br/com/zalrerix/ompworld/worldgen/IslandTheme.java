/*
 * Themes that pick special structures in OmpStructureCatalog; themes with no case there get none.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum IslandTheme {
    NORMAL,
    STARTER,
    PUNK_HAZARD,
    WHOLE_CAKE,
    ALABASTA,
    DRUM,
    SABAODY,
    SKYPIEA,
    ZOU,
    MARINEFORD,
    WANO,
    FISHMAN_ISLAND,
    WOLF_BRIDGE,
    MARIEJOIS,
    BALTIGO,
    NETHER_GATEWAY,
    END_GATEWAY
}
