/*
 * Origin of an island; IslandDefinition treats only MINOR_PROCEDURAL as non-unique.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum IslandKind { CANONICAL_IMPORTED, CANONICAL_GENERATED, MINOR_PROCEDURAL }
