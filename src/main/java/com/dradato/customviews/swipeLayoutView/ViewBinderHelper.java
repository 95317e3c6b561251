package com.dradato.customviews.swipeLayoutView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps whether each list item's SwipeRevealLayout is open, by the item's id, so that a row view
 * reused for another item shows that item's state, not the last one's.
 */
public class ViewBinderHelper {

    /**
     * An id not seen yet counts as closed.
     */
    private final Map<String, Boolean> openStates = new HashMap<String, Boolean>();

    /**
     * Ties swipeLayout to the item id: it is opened or closed (without sliding) as the item was
     * left, and from now on its changes are kept for that id.
     */
    public void bind(SwipeRevealLayout swipeLayout, String id) {
        // Detached first, so the open or close below records nothing, neither under the row's old
        // id nor the new one.
        swipeLayout.binderHelper = null;
        Boolean open = openStates.get(id);
        if (open != null && open) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        // The id is set before the helper, so every report after this carries the new id.
        swipeLayout.boundId = id;
        swipeLayout.binderHelper = this;
    }

    void onStateChanged(String id, boolean open) {
        openStates.put(id, open);
    }
}
