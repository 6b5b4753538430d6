// Stand-in for Mine Mine no Mi's HakiType: the three kinds of Haki.
package xyz.pixelatedw.mineminenomi.api.enums;

public enum HakiType {
    BUSOSHOKU,
    KENBUNSHOKU,
    HAOSHOKU
}
