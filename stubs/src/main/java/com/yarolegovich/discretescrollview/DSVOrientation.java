// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview), which no registry serves: only what the app calls.
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL,
    VERTICAL
}
