package com.garvinor.bolsafamilia.mvc;

import core.mvc.DataAccessBase;

/**
 * Data access for responsibles; all behaviour comes from DataAccessBase.
 */
public class ResponsibleDAO extends DataAccessBase
{
}
