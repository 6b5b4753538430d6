/*
 * The layers an island can be assigned to.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum IslandLayer { SURFACE, SKY, SEA_FLOOR }
