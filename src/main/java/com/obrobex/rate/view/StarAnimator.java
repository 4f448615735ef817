package com.obrobex.rate.view;

import android.view.View;

import java.util.ArrayList;

/**
 * Animates the stars of the rate dialog: a wave over all stars as a hint, and a bounce of the
 * picked one.
 */
public class StarAnimator {
    private final ArrayList<StarCheckView> stars;

    public StarAnimator(ArrayList<StarCheckView> stars) {
        this.stars = stars;
    }

    public void start() {
        for (int i = 0; i < stars.size(); i++) {
            bounce(stars.get(i), i * 100L);
        }
    }

    public void select(int index) {
        if (index >= 0 && index < stars.size()) {
            bounce(stars.get(index), 0);
        }
    }

    private void bounce(final View star, long delay) {
        star.animate().cancel();
        star.animate().scaleX(1.3f).scaleY(1.3f).setStartDelay(delay).setDuration(150)
                .withEndAction(() -> star.animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(150));
    }
}
