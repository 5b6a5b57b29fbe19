package org.garririx.app;

import android.content.Context;
import android.widget.TextView;

/** The sentence number over a gallery tile; a marked label shows the rerecord icon beside it. */
final class SentenceTileLabel extends TextView {
    SentenceTileLabel(Context context) { super(context); }

    void mark(boolean rerecord) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rerecord ? R.drawable.ic_rerecord : 0, 0);
        setCompoundDrawablePadding(rerecord ? Math.round(4 * getResources().getDisplayMetrics().density) : 0);
    }
}
