/*
 * Size classes, each with a radius range in blocks and a height boost. The ranges grow with the
 * class and do not overlap; for example, MEDIUM spans 520 to 720.
 */
package br.com.zalrerix.ompworld.worldgen;

public enum IslandSize {
    TINY(140, 260, 14),
    SMALL(320, 460, 26),
    MEDIUM(520, 720, 42),
    LARGE(820, 1050, 62),
    HUGE(1150, 1450, 86);

    public final int minRadius;
    public final int maxRadius;
    public final int heightBoost;

    IslandSize(int minRadius, int maxRadius, int heightBoost) {
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.heightBoost = heightBoost;
    }
}
