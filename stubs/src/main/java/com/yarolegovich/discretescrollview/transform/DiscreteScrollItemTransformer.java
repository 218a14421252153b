// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview), which no registry serves: only what the app calls.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** Changes an item by its place: 0 in the centre, -1 and 1 one item away. */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
