/*
 * Maps animation time to 1 minus an exponentially decaying cosine.
 */
package interpolator;

import android.view.animation.Interpolator;

/**
 * A damped bounce: the value overshoots 1 and swings back around it, the swings shrinking with
 * time. The amplitude sets how fast they die out, the frequency how many swings there are.
 */
public class MyBounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public MyBounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // At time 0 it gives 1 - 1·1 = 0. With amplitude 0.2 and frequency 20, time 1 gives 1 -
        // e^-5·cos 20 ≈ 1 - 0.0067·0.41 ≈ 0.997, so the end lands near 1 but not exactly on it.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
