package com.garvinor.bolsafamilia.benefit;

/**
 * The programme's figures: the income lines per person and the value and cap of each benefit.
 */
public class BenefitLimits
{
    /** Monthly income per person up to which a family is in extreme poverty. */
    public static final double extremePovertyLine = 89.00;

    /** Monthly income per person up to which a family is in poverty. */
    public static final double povertyLine = 178.00;

    /** Paid once to a family in extreme poverty. */
    public static final double basicBenefit = 89.00;

    /** Paid per child aged 0 to 15, up to maxChildren. */
    public static final double childBenefit = 41.00;

    /**
     * Caps how many children count. Extra children add nothing.
     */
    public static final int maxChildren = 5;

    /** Paid per teenager aged 16 or 17, up to maxTeenagers. */
    public static final double teenBenefit = 48.00;

    /**
     * Caps how many teenagers count. For example, 3 teenagers pay 2 × 48 = 96.
     */
    public static final int maxTeenagers = 2;
}
