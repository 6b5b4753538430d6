/*
 * Five biome profile constants, with no fields or behavior.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum BiomeProfile { TEMPERATE, TROPICAL, DESERT, SNOWY, VOLCANIC }
