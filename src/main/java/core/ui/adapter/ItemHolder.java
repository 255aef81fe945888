/*
 * Carries one item's state, position and root view to a renderer, which may keep the given root or
 * inflate a new one against the parent without attaching it.
 */
package core.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import core.ui.ViewFinder;

/**
 * What an ItemRenderer draws one item with: its state, index and root view, and a finder kept on
 * that root.
 */
public class ItemHolder
{
    public final ViewFinder finder = new ViewFinder().setKeepRoot(true);

    private final ViewState state;
    private final int index;
    private final ViewGroup parent;
    private final LayoutInflater inflater;
    private View root;

    public ItemHolder(ViewState state, int index, View root, ViewGroup parent, LayoutInflater inflater)
    {
        this.state = state;
        this.index = index;
        this.parent = parent;
        this.inflater = inflater;
        setRoot(root);
    }

    public ViewState getState() { return state; }

    public int getIndex() { return index; }

    public View getRoot() { return root; }

    /**
     * Also rebinds the finder, so that after a renderer swaps in a newly inflated view, lookups
     * search that view and not the earlier one.
     */
    public void setRoot(View root)
    {
        this.root = root;
        finder.withRoot(root);
    }

    public View inflate(int layoutId) { return inflater.inflate(layoutId, parent, false); }
}
