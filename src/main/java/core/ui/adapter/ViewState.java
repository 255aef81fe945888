package core.ui.adapter;

import core.mvc.ValueBase;

/**
 * The values one item of a list, spinner or table is drawn from.
 */
public class ViewState extends ValueBase
{
    /**
     * Chainable form of set, for building a row in one expression.
     */
    public ViewState put(String key, Object value) { set(key, value); return this; }

    /**
     * Copies every value of a record into this state.
     */
    public ViewState putItem(ValueBase item)
    {
        getMap().putAll(item.getMap());
        return this;
    }
}
