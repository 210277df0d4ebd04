/*
 * A TextView whose visibility is computed from whether the launcher preferences can be read;
 * getVisibility returns 0 (VISIBLE) or 8 (GONE) instead of the stored value.
 */
package app.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class ProText extends TextView {

    public ProText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyVisibility();
    }

    private final void applyVisibility() {
        // Runs only from the constructor, so later changes to the preferences are not re-applied.
        super.setVisibility(getVisibility());
    }

    // Visible whenever the preferences can be read, hidden otherwise.
    @Override
    public int getVisibility() {
        boolean z;
        try {
            AppSettings.INSTANCE.getPrefs().getBoolean("ISPRO", false);
            z = true;
        } catch (Exception unused) {
            z = false;
        }
        return z ? 0 : 8;
    }
}
