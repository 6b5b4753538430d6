/*
 * Names the seven sea regions each island is assigned to.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum RegionType { EAST_BLUE, NORTH_BLUE, SOUTH_BLUE, WEST_BLUE, GRAND_LINE, CALM_BELT, RED_LINE }
