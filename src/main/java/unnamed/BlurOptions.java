package unnamed;

/**
 * What BlurImage blurs: the size of the view to capture, the blur radius and the sampling
 * (the capture is scaled down by this factor before blurring).
 */
public final class BlurOptions {
    public int width;
    public int height;
    public int radius = 25;
    public int sampling = 1;
}
