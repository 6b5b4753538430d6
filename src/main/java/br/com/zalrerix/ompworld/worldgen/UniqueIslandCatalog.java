/*
 * Turns a fixed table of named islands into block positions for a given WorldOptions and publishes
 * them as an immutable catalog. Each row stores region-relative fractions u and v. place converts
 * them using the world radius, the north sign and, for the four Blues, the chart boundary, then
 * builds an IslandDefinition with theme, biome and layer. configure runs when the class loads and
 * again whenever it is called, replacing the list-and-map pair and the four starter fields. byId,
 * islands, starters and isMariejoisTerritory read whatever configure last published, and
 * SkypieaLayout derives its landing spot and stream column from the skypiea entry.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.logpose.LogPoseChartProjection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The 169 fixed islands. Positions are stored as fractions of each sea and placed for the options
 * given to configure, so every allowed map size and corner keeps them inside their sea.
 */
public final class UniqueIslandCatalog {
    /**
     * Grand Line and Calm Belt: u in [-1, 1] runs from the central Red Line out to the edge, with
     * negative u in the New World; v in [-1, 1] is the fraction of the band's half-width (3500 or
     * 7000). Blues: u and v in [0, 1] run outward from the Red Line and from the Calm Belt. Red
     * Line: u = ±1 sits 900 blocks inside the east or west edge.
     */
    private static final List<Row> ROWS = List.of(
            row("baleia", "Ilha Baleia", RegionType.EAST_BLUE, 0.94, 0.95, IslandSize.SMALL),
            row("starter_east_blue", "Ilha Alvorada", RegionType.EAST_BLUE, 0.94, 0.39, IslandSize.MEDIUM, IslandTheme.STARTER, BiomeProfile.TEMPERATE),
            row("sereia", "Ilha Sereia", RegionType.EAST_BLUE, 0.93, 0.13, IslandSize.SMALL),
            row("tainha", "Ilha Tainha", RegionType.EAST_BLUE, 0.92, 0.65, IslandSize.TINY),
            row("shells_town", "Shells Town", RegionType.EAST_BLUE, 0.82, 0.62, IslandSize.SMALL),
            row("marisco", "Ilha Marisco", RegionType.EAST_BLUE, 0.80, 0.36, IslandSize.TINY),
            row("vento_leste", "Ilha Vento Leste", RegionType.EAST_BLUE, 0.80, 0.91, IslandSize.MEDIUM),
            row("organ_islands", "Ilha Organ", RegionType.EAST_BLUE, 0.76, 0.07, IslandSize.SMALL),
            row("palmeira", "Ilha Palmeira", RegionType.EAST_BLUE, 0.65, 0.36, IslandSize.MEDIUM),
            row("jangada", "Ilha Jangada", RegionType.EAST_BLUE, 0.64, 0.60, IslandSize.SMALL),
            row("rare_animals", "Ilha Animais Raros", RegionType.EAST_BLUE, 0.64, 0.87, IslandSize.TINY),
            row("caju", "Ilha Caju", RegionType.EAST_BLUE, 0.62, 0.11, IslandSize.SMALL),
            row("gecko_islands", "Ilha Gecko", RegionType.EAST_BLUE, 0.49, 0.35, IslandSize.SMALL),
            row("areia", "Ilha Areia", RegionType.EAST_BLUE, 0.48, 0.94, IslandSize.TINY),
            row("recife", "Ilha Recife", RegionType.EAST_BLUE, 0.47, 0.60, IslandSize.SMALL),
            row("lagoa", "Ilha Lagoa", RegionType.EAST_BLUE, 0.46, 0.14, IslandSize.MEDIUM),
            row("ancora", "Ilha Ancora", RegionType.EAST_BLUE, 0.35, 0.41, IslandSize.SMALL),
            row("baratie", "Baratie", RegionType.EAST_BLUE, 0.34, 0.65, IslandSize.TINY),
            row("mangue", "Ilha Mangue", RegionType.EAST_BLUE, 0.33, 0.96, IslandSize.TINY),
            row("perola", "Ilha Perola", RegionType.EAST_BLUE, 0.32, 0.07, IslandSize.MEDIUM),
            row("conomi_islands", "Ilha Conomi", RegionType.EAST_BLUE, 0.19, 0.10, IslandSize.MEDIUM),
            row("salina", "Ilha Salina", RegionType.EAST_BLUE, 0.19, 0.94, IslandSize.SMALL),
            row("concha", "Ilha Concha", RegionType.EAST_BLUE, 0.16, 0.60, IslandSize.TINY),
            row("gaivota", "Ilha Gaivota", RegionType.EAST_BLUE, 0.16, 0.36, IslandSize.SMALL),
            row("brisa", "Ilha Brisa", RegionType.EAST_BLUE, 0.05, 0.33, IslandSize.TINY),
            row("polestar_islands", "Ilha Polestar", RegionType.EAST_BLUE, 0.04, 0.64, IslandSize.SMALL),
            row("farol", "Ilha Farol", RegionType.EAST_BLUE, 0.03, 0.87, IslandSize.MEDIUM),
            row("coral", "Ilha Coral", RegionType.EAST_BLUE, 0.03, 0.07, IslandSize.SMALL),
            row("estanho", "Ilha Estanho", RegionType.NORTH_BLUE, 0.96, 0.42, IslandSize.SMALL),
            row("starter_north_blue", "Ilha Boreal", RegionType.NORTH_BLUE, 0.94, 0.61, IslandSize.MEDIUM, IslandTheme.STARTER, BiomeProfile.TEMPERATE),
            row("torre", "Ilha Torre", RegionType.NORTH_BLUE, 0.93, 0.09, IslandSize.MEDIUM),
            row("vigia", "Ilha Vigia", RegionType.NORTH_BLUE, 0.92, 0.88, IslandSize.TINY),
            row("abeto", "Ilha Abeto", RegionType.NORTH_BLUE, 0.81, 0.67, IslandSize.SMALL),
            row("orvalho", "Ilha Orvalho", RegionType.NORTH_BLUE, 0.81, 0.06, IslandSize.SMALL),
            row("falcao", "Ilha Falcao", RegionType.NORTH_BLUE, 0.81, 0.89, IslandSize.TINY),
            row("corvo", "Ilha Corvo", RegionType.NORTH_BLUE, 0.79, 0.37, IslandSize.MEDIUM),
            row("muralha", "Ilha Muralha", RegionType.NORTH_BLUE, 0.66, 0.60, IslandSize.SMALL),
            row("sino", "Ilha Sino", RegionType.NORTH_BLUE, 0.64, 0.07, IslandSize.TINY),
            row("inverno", "Ilha Inverno", RegionType.NORTH_BLUE, 0.62, 0.90, IslandSize.TINY),
            row("castelo", "Ilha Castelo", RegionType.NORTH_BLUE, 0.62, 0.33, IslandSize.MEDIUM),
            row("alce", "Ilha Alce", RegionType.NORTH_BLUE, 0.51, 0.35, IslandSize.MEDIUM),
            row("cedro", "Ilha Cedro", RegionType.NORTH_BLUE, 0.50, 0.15, IslandSize.SMALL),
            row("fim", "Ilha do Fim", RegionType.NORTH_BLUE, 0.49, 0.86, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.SNOWY),
            row("ferro", "Ilha Ferro", RegionType.NORTH_BLUE, 0.48, 0.66, IslandSize.SMALL),
            row("aurora", "Ilha Aurora", RegionType.NORTH_BLUE, 0.36, 0.41, IslandSize.MEDIUM),
            row("cobre", "Ilha Cobre", RegionType.NORTH_BLUE, 0.34, 0.10, IslandSize.TINY),
            row("bruma", "Ilha Bruma", RegionType.NORTH_BLUE, 0.34, 0.66, IslandSize.SMALL),
            row("rocha_negra", "Ilha Rocha Negra", RegionType.NORTH_BLUE, 0.31, 0.93, IslandSize.TINY),
            row("carvalho", "Ilha Carvalho", RegionType.NORTH_BLUE, 0.21, 0.62, IslandSize.MEDIUM),
            row("fiorde", "Ilha Fiorde", RegionType.NORTH_BLUE, 0.21, 0.38, IslandSize.SMALL),
            row("urso", "Ilha Urso", RegionType.NORTH_BLUE, 0.20, 0.92, IslandSize.SMALL),
            row("granito", "Ilha Granito", RegionType.NORTH_BLUE, 0.16, 0.12, IslandSize.TINY),
            row("pinheiro", "Ilha Pinheiro", RegionType.NORTH_BLUE, 0.07, 0.33, IslandSize.TINY),
            row("geada", "Ilha Geada", RegionType.NORTH_BLUE, 0.05, 0.08, IslandSize.SMALL),
            row("neblina", "Ilha Neblina", RegionType.NORTH_BLUE, 0.04, 0.67, IslandSize.MEDIUM),
            row("lobo", "Ilha Lobo", RegionType.NORTH_BLUE, 0.02, 0.91, IslandSize.SMALL),
            row("cotovia", "Ilha Cotovia", RegionType.WEST_BLUE, 0.97, 0.64, IslandSize.TINY),
            row("azeite", "Ilha Azeite", RegionType.WEST_BLUE, 0.96, 0.07, IslandSize.SMALL),
            row("starter_west_blue", "Ilha Poente", RegionType.WEST_BLUE, 0.94, 0.32, IslandSize.MEDIUM, IslandTheme.STARTER, BiomeProfile.TEMPERATE),
            row("sabia", "Ilha Sabia", RegionType.WEST_BLUE, 0.92, 0.91, IslandSize.SMALL),
            row("telha", "Ilha Telha", RegionType.WEST_BLUE, 0.81, 0.15, IslandSize.MEDIUM),
            row("cisne", "Ilha Cisne", RegionType.WEST_BLUE, 0.79, 0.37, IslandSize.SMALL),
            row("amora", "Ilha Amora", RegionType.WEST_BLUE, 0.78, 0.89, IslandSize.MEDIUM),
            row("rosa", "Ilha Rosa", RegionType.WEST_BLUE, 0.77, 0.60, IslandSize.TINY),
            row("pomar", "Ilha Pomar", RegionType.WEST_BLUE, 0.65, 0.33, IslandSize.SMALL),
            row("aldeia", "Ilha Aldeia", RegionType.WEST_BLUE, 0.63, 0.87, IslandSize.SMALL),
            row("fonte", "Ilha Fonte", RegionType.WEST_BLUE, 0.63, 0.62, IslandSize.TINY),
            row("figueira", "Ilha Figueira", RegionType.WEST_BLUE, 0.61, 0.14, IslandSize.MEDIUM),
            row("violeta", "Ilha Violeta", RegionType.WEST_BLUE, 0.48, 0.33, IslandSize.MEDIUM),
            row("lanterna", "Ilha Lanterna", RegionType.WEST_BLUE, 0.47, 0.07, IslandSize.SMALL),
            row("cevada", "Ilha Cevada", RegionType.WEST_BLUE, 0.47, 0.90, IslandSize.TINY),
            row("videira", "Ilha Videira", RegionType.WEST_BLUE, 0.46, 0.61, IslandSize.SMALL),
            row("macieira", "Ilha Macieira", RegionType.WEST_BLUE, 0.36, 0.13, IslandSize.TINY),
            row("celeiro", "Ilha Celeiro", RegionType.WEST_BLUE, 0.33, 0.36, IslandSize.MEDIUM),
            row("ponte", "Ilha Ponte", RegionType.WEST_BLUE, 0.32, 0.65, IslandSize.SMALL),
            row("mercado", "Ilha Mercado", RegionType.WEST_BLUE, 0.31, 0.87, IslandSize.TINY),
            row("colina", "Ilha Colina", RegionType.WEST_BLUE, 0.22, 0.12, IslandSize.TINY),
            row("girassol", "Ilha Girassol", RegionType.WEST_BLUE, 0.21, 0.94, IslandSize.SMALL),
            row("lavanda", "Ilha Lavanda", RegionType.WEST_BLUE, 0.20, 0.60, IslandSize.MEDIUM),
            row("cereja", "Ilha Cereja", RegionType.WEST_BLUE, 0.19, 0.38, IslandSize.SMALL),
            row("vinhedo", "Ilha Vinhedo", RegionType.WEST_BLUE, 0.05, 0.35, IslandSize.TINY),
            row("moinho", "Ilha Moinho", RegionType.WEST_BLUE, 0.03, 0.92, IslandSize.SMALL),
            row("oliveira", "Ilha Oliveira", RegionType.WEST_BLUE, 0.02, 0.10, IslandSize.SMALL),
            row("trigo", "Ilha Trigo", RegionType.WEST_BLUE, 0.01, 0.63, IslandSize.MEDIUM),
            row("cajueiro", "Ilha Cajueiro", RegionType.SOUTH_BLUE, 0.96, 0.96, IslandSize.TINY),
            row("lagosta", "Ilha Lagosta", RegionType.SOUTH_BLUE, 0.96, 0.10, IslandSize.MEDIUM),
            row("starter_south_blue", "Ilha Austral", RegionType.SOUTH_BLUE, 0.94, 0.62, IslandSize.MEDIUM, IslandTheme.STARTER, BiomeProfile.TROPICAL),
            row("camarao", "Ilha Camarao", RegionType.SOUTH_BLUE, 0.92, 0.40, IslandSize.SMALL),
            row("siri", "Ilha Siri", RegionType.SOUTH_BLUE, 0.81, 0.94, IslandSize.TINY),
            row("maracuja", "Ilha Maracuja", RegionType.SOUTH_BLUE, 0.81, 0.10, IslandSize.SMALL),
            row("acerola", "Ilha Acerola", RegionType.SOUTH_BLUE, 0.80, 0.40, IslandSize.MEDIUM),
            row("caramujo", "Ilha Caramujo", RegionType.SOUTH_BLUE, 0.77, 0.66, IslandSize.SMALL),
            row("jacaranda", "Ilha Jacaranda", RegionType.SOUTH_BLUE, 0.67, 0.09, IslandSize.TINY),
            row("goiaba", "Ilha Goiaba", RegionType.SOUTH_BLUE, 0.65, 0.95, IslandSize.TINY),
            row("ipe", "Ilha Ipe", RegionType.SOUTH_BLUE, 0.62, 0.34, IslandSize.MEDIUM),
            row("tamarindo", "Ilha Tamarindo", RegionType.SOUTH_BLUE, 0.62, 0.61, IslandSize.SMALL),
            row("bambu", "Ilha Bambu", RegionType.SOUTH_BLUE, 0.52, 0.96, IslandSize.SMALL),
            row("orquidea", "Ilha Orquidea", RegionType.SOUTH_BLUE, 0.50, 0.42, IslandSize.MEDIUM),
            row("nether_gateway", "Ilha Infernal", RegionType.SOUTH_BLUE, 0.49, 0.63, IslandSize.MEDIUM, IslandTheme.NETHER_GATEWAY, BiomeProfile.VOLCANIC),
            row("gengibre", "Ilha Gengibre", RegionType.SOUTH_BLUE, 0.48, 0.08, IslandSize.SMALL),
            row("golfinho", "Ilha Golfinho", RegionType.SOUTH_BLUE, 0.36, 0.13, IslandSize.TINY),
            row("arraia", "Ilha Arraia", RegionType.SOUTH_BLUE, 0.35, 0.34, IslandSize.MEDIUM),
            row("cravo", "Ilha Cravo", RegionType.SOUTH_BLUE, 0.34, 0.63, IslandSize.SMALL),
            row("pimenta", "Ilha Pimenta", RegionType.SOUTH_BLUE, 0.31, 0.86, IslandSize.TINY),
            row("tartaruga", "Ilha Tartaruga", RegionType.SOUTH_BLUE, 0.22, 0.95, IslandSize.SMALL),
            row("coqueiro", "Ilha Coqueiro", RegionType.SOUTH_BLUE, 0.21, 0.35, IslandSize.SMALL),
            row("tucano", "Ilha Tucano", RegionType.SOUTH_BLUE, 0.21, 0.10, IslandSize.TINY),
            row("manga", "Ilha Manga", RegionType.SOUTH_BLUE, 0.17, 0.67, IslandSize.MEDIUM),
            row("canela", "Ilha Canela", RegionType.SOUTH_BLUE, 0.07, 0.41, IslandSize.TINY),
            row("baunilha", "Ilha Baunilha", RegionType.SOUTH_BLUE, 0.05, 0.62, IslandSize.MEDIUM),
            row("papagaio", "Ilha Papagaio", RegionType.SOUTH_BLUE, 0.03, 0.88, IslandSize.SMALL),
            row("cacau", "Ilha Cacau", RegionType.SOUTH_BLUE, 0.01, 0.10, IslandSize.SMALL),
            row("cactus_island", "Ilha Cactus", RegionType.GRAND_LINE, 0.04, 0.48, IslandSize.SMALL, IslandTheme.NORMAL, BiomeProfile.DESERT),
            row("espiral", "Ilha Espiral", RegionType.GRAND_LINE, 0.04, -0.48, IslandSize.MEDIUM),
            row("miragem", "Ilha Miragem", RegionType.GRAND_LINE, 0.13, 0.54, IslandSize.SMALL),
            row("little_garden", "Little Garden", RegionType.GRAND_LINE, 0.11, -0.44, IslandSize.MEDIUM),
            row("drum", "Ilha Drum", RegionType.GRAND_LINE, 0.19, 0.56, IslandSize.MEDIUM, IslandTheme.DRUM, BiomeProfile.SNOWY),
            row("trovao", "Ilha Trovao", RegionType.GRAND_LINE, 0.21, -0.44, IslandSize.LARGE),
            row("cometa", "Ilha Cometa", RegionType.GRAND_LINE, 0.29, 0.58, IslandSize.SMALL),
            row("alabasta", "Alabasta", RegionType.GRAND_LINE, 0.28, -0.48, IslandSize.HUGE, IslandTheme.ALABASTA, BiomeProfile.DESERT),
            row("jaya", "Ilha Jaya", RegionType.GRAND_LINE, 0.36, 0.44, IslandSize.MEDIUM),
            row("relampago", "Ilha Relampago", RegionType.GRAND_LINE, 0.35, -0.58, IslandSize.TINY),
            row("skypiea", "Skypiea", RegionType.GRAND_LINE, 0.44, 0.50, IslandSize.MEDIUM, IslandTheme.SKYPIEA, BiomeProfile.TEMPERATE),
            row("eclipse", "Ilha Eclipse", RegionType.GRAND_LINE, 0.45, -0.49, IslandSize.MEDIUM),
            row("nebulosa", "Ilha Nebulosa", RegionType.GRAND_LINE, 0.53, 0.55, IslandSize.MEDIUM),
            row("long_ring_long_land", "Long Ring Long Land", RegionType.GRAND_LINE, 0.51, -0.46, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.TEMPERATE),
            row("water_7", "Water 7", RegionType.GRAND_LINE, 0.59, 0.46, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.TEMPERATE),
            row("carrossel", "Ilha Carrossel", RegionType.GRAND_LINE, 0.60, -0.46, IslandSize.SMALL),
            row("labirinto", "Ilha Labirinto", RegionType.GRAND_LINE, 0.68, 0.44, IslandSize.LARGE),
            row("enies_lobby", "Enies Lobby", RegionType.GRAND_LINE, 0.69, -0.48, IslandSize.SMALL, IslandTheme.NORMAL, BiomeProfile.TEMPERATE),
            row("espelho", "Ilha Espelho", RegionType.GRAND_LINE, 0.76, 0.51, IslandSize.SMALL),
            row("bussola", "Ilha Bussola", RegionType.GRAND_LINE, 0.77, -0.49, IslandSize.TINY),
            row("thriller_bark", "Thriller Bark", RegionType.GRAND_LINE, 0.85, 0.50, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.TEMPERATE),
            row("relogio", "Ilha Relogio", RegionType.GRAND_LINE, 0.84, -0.50, IslandSize.MEDIUM),
            row("ampulheta", "Ilha Ampulheta", RegionType.GRAND_LINE, 0.91, 0.49, IslandSize.MEDIUM),
            row("marineford", "Marineford", RegionType.GRAND_LINE, 0.91, -0.42, IslandSize.MEDIUM, IslandTheme.MARINEFORD, BiomeProfile.TEMPERATE),
            row("sabaody", "Arquipelago Sabaody", RegionType.GRAND_LINE, 1.00, 0.55, IslandSize.LARGE, IslandTheme.SABAODY, BiomeProfile.TROPICAL),
            row("arco_iris", "Ilha Arco-Iris", RegionType.GRAND_LINE, 1.00, -0.45, IslandSize.SMALL),
            row("tempestade", "Ilha Tempestade", RegionType.GRAND_LINE, -0.04, 0.50, IslandSize.MEDIUM),
            row("furacao", "Ilha Furacao", RegionType.GRAND_LINE, -0.13, 0.51, IslandSize.SMALL),
            row("end_gateway", "Laugh Tale", RegionType.GRAND_LINE, -0.12, -0.50, IslandSize.MEDIUM, IslandTheme.END_GATEWAY, BiomeProfile.TROPICAL),
            row("lodestar", "Lodestar", RegionType.GRAND_LINE, -0.22, 0.55, IslandSize.SMALL),
            row("magma", "Ilha Magma", RegionType.GRAND_LINE, -0.20, -0.51, IslandSize.LARGE, IslandTheme.NORMAL, BiomeProfile.VOLCANIC),
            row("abismo", "Ilha Abismo", RegionType.GRAND_LINE, -0.29, 0.46, IslandSize.SMALL),
            row("elbaph", "Elbaph", RegionType.GRAND_LINE, -0.31, -0.50, IslandSize.LARGE, IslandTheme.NORMAL, BiomeProfile.SNOWY),
            row("egghead", "Egghead", RegionType.GRAND_LINE, -0.39, 0.54, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.SNOWY),
            row("trovoada", "Ilha Trovoada", RegionType.GRAND_LINE, -0.40, -0.49, IslandSize.TINY),
            row("colosso", "Ilha Colosso", RegionType.GRAND_LINE, -0.48, 0.50, IslandSize.MEDIUM),
            row("obsidiana", "Ilha Obsidiana", RegionType.GRAND_LINE, -0.48, -0.53, IslandSize.MEDIUM, IslandTheme.NORMAL, BiomeProfile.VOLCANIC),
            row("cinzas", "Ilha Cinzas", RegionType.GRAND_LINE, -0.56, 0.51, IslandSize.SMALL, IslandTheme.NORMAL, BiomeProfile.VOLCANIC),
            row("wano", "Wano", RegionType.GRAND_LINE, -0.56, -0.57, IslandSize.HUGE, IslandTheme.WANO, BiomeProfile.TEMPERATE),
            row("baltigo", "Baltigo", RegionType.GRAND_LINE, -0.66, 0.56, IslandSize.SMALL, IslandTheme.BALTIGO, BiomeProfile.DESERT),
            row("tufao", "Ilha Tufao", RegionType.GRAND_LINE, -0.66, -0.46, IslandSize.LARGE),
            row("meteoro", "Ilha Meteoro", RegionType.GRAND_LINE, -0.74, 0.57, IslandSize.SMALL),
            row("whole_cake", "Whole Cake", RegionType.GRAND_LINE, -0.75, -0.44, IslandSize.LARGE, IslandTheme.WHOLE_CAKE, BiomeProfile.TROPICAL),
            row("zou", "Zou", RegionType.GRAND_LINE, -0.81, 0.49, IslandSize.LARGE, IslandTheme.ZOU, BiomeProfile.TROPICAL),
            row("fenix", "Ilha Fenix", RegionType.GRAND_LINE, -0.81, -0.46, IslandSize.TINY),
            row("dragao", "Ilha Dragao", RegionType.GRAND_LINE, -0.90, 0.53, IslandSize.MEDIUM),
            row("dressrosa", "Dressrosa", RegionType.GRAND_LINE, -0.92, -0.56, IslandSize.LARGE),
            row("punk_hazard", "Punk Hazard", RegionType.GRAND_LINE, -1.00, 0.44, IslandSize.MEDIUM, IslandTheme.PUNK_HAZARD, BiomeProfile.VOLCANIC),
            row("quimera", "Ilha Quimera", RegionType.GRAND_LINE, -1.00, -0.53, IslandSize.MEDIUM),
            row("calmaria", "Ilha Calmaria", RegionType.CALM_BELT, 0.30, 0.75, IslandSize.SMALL),
            row("silencio", "Ilha Silencio", RegionType.CALM_BELT, 0.62, 0.72, IslandSize.TINY),
            row("remanso", "Ilha Remanso", RegionType.CALM_BELT, 0.85, -0.76, IslandSize.SMALL),
            row("serpente", "Ilha Serpente", RegionType.CALM_BELT, -0.25, -0.74, IslandSize.TINY),
            row("marasmo", "Ilha Marasmo", RegionType.CALM_BELT, -0.55, 0.77, IslandSize.SMALL),
            row("quietude", "Ilha Quietude", RegionType.CALM_BELT, -0.80, -0.73, IslandSize.TINY),
            row("mariejois", "Mariejois", RegionType.RED_LINE, 1.00, 0.00, IslandSize.MEDIUM, IslandTheme.MARIEJOIS, BiomeProfile.TEMPERATE),
            row("fishman_island", "Ilha Fishman", RegionType.RED_LINE, -1.00, 0.00, IslandSize.MEDIUM, IslandTheme.FISHMAN_ISLAND, BiomeProfile.TROPICAL)
    );

    /** Reassigned by configure, because island positions follow the options. */
    public static volatile IslandDefinition EAST_BLUE_STARTER;
    /**
     * Like EAST_BLUE_STARTER, but for the North Blue starter row; it is not null once configure
     * has run, because its id is in ROWS.
     */
    public static volatile IslandDefinition NORTH_BLUE_STARTER;
    /**
     * The West Blue starter, refreshed on each configure.
     */
    public static volatile IslandDefinition WEST_BLUE_STARTER;
    /**
     * The South Blue starter, refreshed on each configure.
     */
    public static volatile IslandDefinition SOUTH_BLUE_STARTER;

    /**
     * Holds the island list and the id map in one object, so a reader that loads this volatile
     * once gets a list and map from the same configure call; configure replaces the whole object
     * and never mutates it.
     */
    private static volatile Catalog catalog;

    static {
        // Static initialisers run in textual order, so ROWS is already built when this runs; it
        // fills catalog and the starter fields during class initialisation, so lookups made
        // afterwards find a catalog.
        configure(WorldOptions.active());
    }

    private UniqueIslandCatalog() {
    }

    /**
     * Builds the new placement in a local map and publishes it only at the end, so readers keep
     * seeing the previous catalog until the final assignment. synchronized stops two concurrent
     * calls from interleaving their five volatile writes; the starter fields are stored before
     * catalog.
     */
    public static synchronized void configure(WorldOptions options) {
        // The islands that the imported pack brings are marked extracted.
        Map<String, IslandDefinition> byId = placed(options, ExtractedIslandChunkIndex.groups(options));
        // Each get finds an entry because all four starter ids appear in ROWS; every other row is
        // reachable only through catalog.
        EAST_BLUE_STARTER = byId.get("starter_east_blue");
        NORTH_BLUE_STARTER = byId.get("starter_north_blue");
        WEST_BLUE_STARTER = byId.get("starter_west_blue");
        SOUTH_BLUE_STARTER = byId.get("starter_south_blue");
        // List.copyOf keeps the LinkedHashMap's insertion order, so islands() returns entries in
        // ROWS order, while Map.copyOf gives an unmodifiable id lookup whose iteration order is
        // unspecified. Both copies are immutable, so callers cannot alter the published catalog.
        catalog = new Catalog(List.copyOf(byId.values()), Map.copyOf(byId));
    }

    /** Only the fixed islands; seeded minor islands live in OnePieceGeography. */
    public static Optional<IslandDefinition> byId(String id) {
        // Reads the current catalog once; an id that is not in ROWS, including any seeded minor
        // island, yields an empty Optional. A definition obtained here keeps its old position if
        // configure runs again later.
        return Optional.ofNullable(catalog.byId().get(id));
    }

    public static List<IslandDefinition> starters() {
        // Returns the starters in East, North, West, South order from the latest configure.
        // List.of rejects null elements, but none can occur here once configure has run, since
        // every starter id is in ROWS.
        return List.of(EAST_BLUE_STARTER, NORTH_BLUE_STARTER, WEST_BLUE_STARTER, SOUTH_BLUE_STARTER);
    }

    /**
     * A disc reaching 900 blocks past the island's radius, so it covers the Red Line edge and a
     * strip of the Grand Line beside it.
     */
    public static boolean isMariejoisTerritory(int x, int z) {
        // The entry always exists: "mariejois" is a RED_LINE row with u = 1 and v = 0, so place
        // puts its centre at x = worldRadius − 900, z = 0.
        IslandDefinition mariejois = catalog.byId().get("mariejois");
        // The differences are widened to long so the squares cannot overflow int at large
        // coordinates; for example, dx = 50000 squares to 2.5e9, which is above Integer.MAX_VALUE.
        long dx = x - mariejois.centerX();
        long dz = z - mariejois.centerZ();
        // Example: for an island radius r, the point (worldRadius, 0) lies 900 blocks from the
        // centre, well within reach r + 900, and the disc extends out to x = worldRadius + r.
        long reach = mariejois.radius() + 900L;
        // Comparing squared distances avoids a square root; a point at exactly distance reach
        // counts as inside.
        return dx * dx + dz * dz <= reach * reach;
    }

    /**
     * Returns the immutable list, in ROWS order, from the last configure.
     */
    static List<IslandDefinition> islands() {
        return catalog.islands();
    }

    /**
     * Every fixed island placed for the given options, leaving the configured catalog as it is.
     * Only their places are meant: none is marked extracted.
     */
    static Map<String, IslandDefinition> placed(WorldOptions options) {
        // Each call builds a new LinkedHashMap in ROWS order, which the caller may change without
        // touching catalog.
        return placed(options, Set.of());
    }

    /**
     * Places the rows in ROWS order; the LinkedHashMap keeps that order for the later List.copyOf.
     * A repeated id would overwrite the earlier value but keep the original position.
     */
    private static Map<String, IslandDefinition> placed(WorldOptions options, Set<String> imported) {
        Map<String, IslandDefinition> byId = new LinkedHashMap<>();
        for (Row row : ROWS) {
            // Membership in imported is by exact id; ids in imported that match no row have no
            // effect.
            byId.put(row.id(), place(row, options, imported.contains(row.id())));
        }
        return byId;
    }

    /**
     * Turns one row's fractions into block coordinates. The Grand Line, Calm Belt and Red Line use
     * fixed block widths that do not depend on the boundary shape, while the Blues also read the
     * chart boundary. north flips every z sign when the options put north at negative z.
     */
    private static IslandDefinition place(Row row, WorldOptions options, boolean extracted) {
        int north = options.northNegative() ? -1 : 1;
        int radius = options.worldRadius();
        double x;
        double z;
        switch (row.region()) {
            case GRAND_LINE, CALM_BELT -> {
                // x runs from 3600 blocks off x = 0 at |u| = 0 to 4200 blocks inside the world
                // radius at |u| = 1, and the sign of u picks the side. With world radius 20000,
                // Skypiea's u = 0.44 gives lerp(3600, 15800, 0.44) = 3600 + 12200 × 0.44 = 8968. A
                // u of exactly 0 gives x = 0, because signum(0) is 0.
                x = Math.signum(row.u()) * lerp(3_600, radius - 4_200, Math.abs(row.u()));
                // Skypiea's v = 0.5 gives z = 1750 × north. A Calm Belt row such as v = 0.75 gives
                // 5250 × north, because that band uses 7000.
                z = north * row.v() * (row.region() == RegionType.GRAND_LINE ? 3_500 : 7_000);
            }
            case RED_LINE -> {
                // u = ±1 puts the centre at ±(radius − 900). v is scaled by the Grand Line's 3500,
                // and both Red Line rows use v = 0, so z is 0.
                x = row.u() * (radius - 900);
                z = north * row.v() * 3_500;
            }
            default -> {
                // The Blue's far edge keeps 2100 blocks inside the boundary measured 2000 blocks
                // further out, which clears the polar Calm Belt and the boundary margin at corners.
                boolean east = row.region() == RegionType.EAST_BLUE || row.region() == RegionType.SOUTH_BLUE;
                // Resulting sides: East Blue is +x on the north side, South Blue +x on the south
                // side, North Blue −x on the north side and West Blue −x on the south side, where
                // the north side means z takes the sign of north.
                boolean northern = row.region() == RegionType.EAST_BLUE || row.region() == RegionType.NORTH_BLUE;
                // boundaryZAt is the same boundary height that RoundedWorldBoundary.maxZAt reports
                // for a given x.
                LogPoseChartProjection chart = OnePieceGeography.chart(options);
                // u = 0 sits 3600 blocks from x = 0 and u = 1 sits 6000 blocks inside the world
                // radius. With radius 20000, Ilha Baleia's u = 0.94 gives 3600 + 10400 × 0.94 =
                // 13376.
                double absX = lerp(3_600, radius - 6_000, row.u());
                x = east ? absX : -absX;
                // v = 0 gives |z| = 8000, and v = 1 gives the boundary height at absX + 2000 minus
                // 2100. Because that far limit depends on absX, two rows with the same v land at
                // different z when their u differs.
                z = (northern ? north : -north) * lerp(8_000, chart.boundaryZAt(absX + 2_000) - 2_100, row.v());
            }
        }
        IslandTheme theme = row.theme();
        // Rounds the centre to the nearest block and uses the midpoint of the size's minimum and
        // maximum radii as the radius. The flag after the region is true for every theme except
        // STARTER and MARIEJOIS, and the next flag is true only for STARTER. Every entry gets
        // IslandKind.CANONICAL_GENERATED. The layer is SKY for SKYPIEA, SEA_FLOOR for
        // FISHMAN_ISLAND and SURFACE for every other theme.
        return new IslandDefinition(row.id(), row.name(), theme, (int) Math.round(x), (int) Math.round(z),
                (row.size().minRadius + row.size().maxRadius) / 2, row.size(), row.region(),
                theme != IslandTheme.STARTER && theme != IslandTheme.MARIEJOIS, theme == IslandTheme.STARTER,
                extracted, row.biome(), IslandKind.CANONICAL_GENERATED,
                theme == IslandTheme.SKYPIEA ? IslandLayer.SKY
                        : theme == IslandTheme.FISHMAN_ISLAND ? IslandLayer.SEA_FLOOR : IslandLayer.SURFACE);
    }

    /**
     * Linear interpolation without clamping: t = 0 gives from, t = 1 gives to, and t outside [0,
     * 1] extrapolates. Callers pass u, |u| or v from the table.
     */
    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }

    /**
     * Returns TROPICAL for the Grand Line, Calm Belt and South Blue; every other region, including
     * the Red Line, falls back to TEMPERATE. Rows given an explicit biome skip this.
     */
    static BiomeProfile defaultBiome(RegionType region) {
        return region == RegionType.GRAND_LINE || region == RegionType.CALM_BELT || region == RegionType.SOUTH_BLUE
                ? BiomeProfile.TROPICAL : BiomeProfile.TEMPERATE;
    }

    /**
     * Short form for the common row: NORMAL theme and the region's default biome.
     */
    private static Row row(String id, String name, RegionType region, double u, double v, IslandSize size) {
        return new Row(id, name, region, u, v, size, IslandTheme.NORMAL, defaultBiome(region));
    }

    /**
     * Full form for rows whose theme or biome differs from the defaults; the values are stored
     * exactly as given.
     */
    private static Row row(String id, String name, RegionType region, double u, double v, IslandSize size,
            IslandTheme theme, BiomeProfile biome) {
        return new Row(id, name, region, u, v, size, theme, biome);
    }

    /**
     * One table entry before placement; u and v are region fractions as described on ROWS, not
     * block coordinates.
     */
    private record Row(String id, String name, RegionType region, double u, double v, IslandSize size,
            IslandTheme theme, BiomeProfile biome) {
    }

    private record Catalog(List<IslandDefinition> islands, Map<String, IslandDefinition> byId) {
    }
}
