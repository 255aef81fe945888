/*
 * Saves and deletes beneficiary records while keeping the owning responsible's totalBeneficiary
 * column in step. An insert adjusts that column and an update of an existing match does not; a
 * successful delete adjusts it with ChangeOp.REMOVE.
 */
package com.garvinor.bolsafamilia.mvc;

import core.mvc.BusinessBase;
import core.mvc.ValueBase;

public class BeneficiaryBD extends BusinessBase
{
    public BeneficiaryBD(ValueBase values) { super(values); }

    @Override
    public boolean save()
    {
        getDataAccess().setColumns(
            new ColumnSpec("responsibleId").setSize(1)
            ,new ColumnSpec("title").setSize(2)
        );
        // Looks up rows matching this value's responsibleId and title. Exactly one match turns the
        // save into an update of that row's id, while zero or several matches fall through to an
        // insert.
        ValueBase[] existing = new BeneficiaryBD(new BeneficiaryVO().set("responsibleId", getValues().get("responsibleId")).set("title", getValues().get("title"))).findArray();
        boolean saved = false;

        if (existing.length == 1)
        {
            getValues().set("id", existing[0].get("id"));
            saved = super.update();
        }
        else
        {
            saved = super.save();

            if (saved)
                (new ResponsibleBD(new ResponsibleVO().set("id", getValues().get("responsibleId")))).adjust("totalBeneficiary");
        }

        return saved;
    }

    @Override
    public boolean delete()
    {
        getDataAccess().setColumns(
            new ColumnSpec("responsibleId").setSize(1)
        );
        boolean deleted = super.delete();

        if (deleted)
            (new ResponsibleBD(new ResponsibleVO().set("id", getValues().get("responsibleId")))).adjust("totalBeneficiary", ChangeOp.REMOVE);

        return deleted;
    }
}
