// Stand-in for Mine Mine no Mi's StatChangeSource: what caused a Doriki, Haki or bounty change.
package xyz.pixelatedw.mineminenomi.api.enums;

public enum StatChangeSource {
    NATURAL,
    COMMAND,
    DEATH,
    STORE
}
