/*
 * Saves a responsible keyed by nis, updating the single stored row that shares that nis or
 * inserting a new one otherwise. Before an update it drops a history value whose text is shorter
 * than 3 characters.
 */
package com.garvinor.bolsafamilia.mvc;

import core.mvc.BusinessBase;
import core.mvc.ValueBase;

public class ResponsibleBD extends BusinessBase
{
    public ResponsibleBD(ValueBase values) { super(values); }

    @Override
    public boolean save()
    {
        getDataAccess().setColumns(
            new ColumnSpec("nis").setSize(10).setScale(11)
            ,new ColumnSpec("title").setSize(2)
            ,new ColumnSpec("totalBeneficiary").setSize(0).setRequired(true)
            ,new ColumnSpec("timeUpdate").setAutoTime(true)
            ,new ColumnSpec("timeLastOn").setAutoTime(true)
        );
        ValueBase[] data = new ResponsibleBD(new ResponsibleVO().set("nis", getValues().get("nis"))).findArray();
        boolean saved = false;

        if (data.length == 1)
        {
            // The stored id makes update() target that row, and copying the stored timeLastOn
            // keeps the time written by ResponsibleVO.markViewed from being replaced by this
            // value's own timeLastOn.
            getValues()
                .set("id", data[0].get("id"))
                .set("timeLastOn", data[0].get("timeLastOn"));

            if (getValues().get("history").toString().length() < 3)
                getValues().remove("history");

            saved = update();
        }
        else
        {
            saved = super.save();
        }

        return saved;
    }
}
