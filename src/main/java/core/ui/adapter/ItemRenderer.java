package core.ui.adapter;

import android.view.View;

/**
 * Draws one item of a list, spinner or table and returns the view to show.
 */
public interface ItemRenderer
{
    /**
     * The holder's root may be null when no layout id was set and nothing was recycled; the
     * returned view is the one shown.
     */
    View render(Object sender, ItemHolder holder);
}
