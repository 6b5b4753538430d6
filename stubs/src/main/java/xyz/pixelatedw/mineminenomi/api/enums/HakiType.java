// Stand-in for Mine Mine no Mi's HakiType: the kinds of Haki the addon looks up.
package xyz.pixelatedw.mineminenomi.api.enums;

public enum HakiType {
    BUSOSHOKU,
    KENBUNSHOKU
}
