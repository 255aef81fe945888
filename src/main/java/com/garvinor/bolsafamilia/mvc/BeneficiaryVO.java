/*
 * Value object for beneficiary fields, with all behaviour inherited from ValueBase.
 */
package com.garvinor.bolsafamilia.mvc;

import core.mvc.ValueBase;

public class BeneficiaryVO extends ValueBase
{
    public BeneficiaryVO() { super(); }
}
