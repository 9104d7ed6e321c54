package com.kaopiz.kprogresshud;

import android.content.Context;

/**
 * Stands in for the KProgressHUD library, which no registry here serves: it keeps the settings
 * that MainActivity gives its progress HUD and shows nothing.
 */
public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    private Style style;
    private String label;
    private String detailsLabel;
    private boolean cancellable;
    private int animationSpeed;
    private float dimAmount;

    public static KProgressHUD create(Context context) {
        return new KProgressHUD();
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        this.detailsLabel = detailsLabel;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public KProgressHUD setAnimationSpeed(int animationSpeed) {
        this.animationSpeed = animationSpeed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }
}
