/*
 * Keeps the checked state in a plain field and shows it on a child view's visibility. toggle goes
 * through setChecked, so both the field and the mark change in one place.
 */
package net.norvonor.norvonor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Root of list_text_item. ListView's choice modes check it; a checked row shows its jbCheckImage
 * mark.
 */
public class CheckableLayout extends LinearLayout implements Checkable {
    private boolean checked;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // INVISIBLE rather than GONE keeps the mark's space, so the row's layout does not shift
        // when it is checked or unchecked.
        findViewById(R.id.jbCheckImage).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * The row's jbText text.
     */
    public String getText() {
        // Like setChecked, this depends on the inflated children being present.
        return ((TextView) findViewById(R.id.jbText)).getText().toString();
    }
}
