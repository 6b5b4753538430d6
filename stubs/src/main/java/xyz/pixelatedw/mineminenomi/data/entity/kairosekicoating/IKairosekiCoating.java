// Stand-in for Mine Mine no Mi's IKairosekiCoating: how far a boat is coated with kairoseki.
package xyz.pixelatedw.mineminenomi.data.entity.kairosekicoating;

public interface IKairosekiCoating {
    int getCoatingLevel();
}
