// Stand-in for Mine Mine no Mi's HakiRank: Haki ranks in ascending order (last is the top rank).
package xyz.pixelatedw.mineminenomi.api.enums;

public enum HakiRank {
    INITIATE,
    ADEPT,
    MASTER
}
