// Stand-in for Mine Mine no Mi's KairosekiCoatingBase: the per-entity coating level.
package xyz.pixelatedw.mineminenomi.data.entity.kairosekicoating;

public class KairosekiCoatingBase implements IKairosekiCoating {
    private int coatingLevel;

    @Override
    public int getCoatingLevel() {
        return this.coatingLevel;
    }
}
