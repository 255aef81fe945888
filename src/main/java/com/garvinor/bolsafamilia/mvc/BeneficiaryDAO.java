/*
 * Data-access class for beneficiaries, adding nothing to DataAccessBase.
 */
package com.garvinor.bolsafamilia.mvc;

import core.mvc.DataAccessBase;

public class BeneficiaryDAO extends DataAccessBase
{
}
