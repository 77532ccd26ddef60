package com.valrotra.OmarAbdullah;

import android.view.ContextMenu;

/**
 * What a list row hands back to its screen; the position is the row's adapter position, which
 * is negative when the row is no longer bound.
 */
public class ItemListeners {

    public interface EpisodeClickListener {
        /**
         * A negative position means the row is gone, so the click should be ignored.
         */
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        /**
         * Called while the row's menu is being built.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
