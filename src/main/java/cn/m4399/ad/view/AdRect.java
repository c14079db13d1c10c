/*
 * Holds the container size and the material size scaled to fit it, as calculated by
 * AdLayoutCalculator.
 */
package cn.m4399.ad.view;

public class AdRect {
    public final int adWidth;
    public final int adHeight;

    public final int materialWidth;
    public final int materialHeight;

    /**
     * Float inputs are truncated toward zero, so 1066.7 becomes 1066.
     */
    public AdRect(float adWidth, float adHeight, float materialWidth, float materialHeight) {
        this.adWidth = (int) adWidth;
        this.adHeight = (int) adHeight;
        this.materialWidth = (int) materialWidth;
        this.materialHeight = (int) materialHeight;
    }

    @Override
    public String toString() {
        return "AdRect{" +
            "adWidth=" + adWidth +
            ", adHeight=" + adHeight +
            ", materialWidth=" + materialWidth +
            ", materialHeight=" + materialHeight +
            '}';
    }
}
