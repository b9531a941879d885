/*
 * Plays an optional animation only when its visibility actually changes: the in animation on
 * becoming VISIBLE, the out animation on becoming INVISIBLE or GONE.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class SeldalioSharedLinearLayout extends LinearLayout {
    private Animation inAnimation = null;
    private Animation outAnimation = null;

    public SeldalioSharedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Either animation may be null, which skips that direction.
     */
    public void setAnimation(Animation in, Animation out) {
        inAnimation = in;
        outAnimation = out;
    }
    
    @Override
    public void setVisibility(int visibility) {   

        // Setting the visibility it already has starts no animation.
        if (getVisibility() != visibility) {
            // change
            if (visibility == VISIBLE) {
                if (inAnimation != null)
                    startAnimation(inAnimation);
            } else if (visibility == INVISIBLE || visibility == GONE) {
                if (outAnimation != null)
                    startAnimation(outAnimation);
            }
        }
        super.setVisibility(visibility);
    }
}
