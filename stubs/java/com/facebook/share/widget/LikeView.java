// Stand-in for the Facebook SDK, whose servers cannot be reached here: a plain view showing
// "Like"; the style settings are accepted and the alignment applied.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LikeView extends TextView {
    public enum Style { STANDARD }

    public enum AuxiliaryViewPosition { INLINE }

    public enum HorizontalAlignment { LEFT }

    public enum ObjectType { PAGE }

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Like");
    }

    public void setLikeViewStyle(Style style) {
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }
}
