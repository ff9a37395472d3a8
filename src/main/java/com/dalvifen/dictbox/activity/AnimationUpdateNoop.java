/*
 * Supplies a ValueAnimator update listener whose callback ignores every frame update.
 */
package com.dalvifen.dictbox.activity;

import android.animation.ValueAnimator;

class AnimationUpdateNoop implements ValueAnimator.AnimatorUpdateListener {
    public void onAnimationUpdate(ValueAnimator animation) { }
}
