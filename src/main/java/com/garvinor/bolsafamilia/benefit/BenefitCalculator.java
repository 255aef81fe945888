/*
 * Works out a family's monthly benefit once, in the constructor, from its income and its numbers
 * of adults, children and teenagers. The income per person picks the case. Above povertyLine
 * nothing is granted and a reason is set. At or below extremePovertyLine the basic benefit is
 * added. The child and teenager benefits are added per member, up to their caps. Each granted
 * benefit becomes one ViewState item and adds to the total.
 */
package com.garvinor.bolsafamilia.benefit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import core.ui.adapter.ViewState;

/**
 * A family's monthly benefit worked out from its income and members, with one item per benefit
 * granted or the reason there is none.
 */
public class BenefitCalculator
{
    private static final String basicTitle = "Benefício Básico";
    private static final String childTitle = "Benefício Variável";
    private static final String teenTitle = "Benefício Variável Jovem";
    private static final String aboveLineReason = "A renda por pessoa da família (%s) está acima da linha de pobreza do programa, de %s por pessoa.";
    private static final String noChildrenReason = "A renda por pessoa da família (%s) está na faixa de pobreza, entre %s e %s, que dá direito apenas aos benefícios variáveis, e a família não tem crianças nem adolescentes.";

    private final double income;
    private final int adults;
    private final int children;
    private final int teens;
    private final List<ViewState> items = new ArrayList<ViewState>();
    /**
     * The sum of every item's totalValue, built up by addItem.
     */
    private double benefit;
    private String denyReason = "";

    public BenefitCalculator(double income, int adults, int children, int teenagers)
    {
        this.income = income;
        this.adults = adults;
        this.children = children;
        this.teens = teenagers;

        // Example: income 300 for 2 adults, 3 children and 1 teenager gives 300/6 = 50. That is at
        // or below 89, so the benefit is 89 + 3×41 + 1×48 = 260.
        double perCapita = getIncomePerCapita();

        // The test is strictly above, so exactly 178 per person still qualifies.
        if (perCapita > BenefitLimits.povertyLine)
        {
            denyReason = String.format(aboveLineReason, money(perCapita), money(BenefitLimits.povertyLine));
            return;
        }

        // The basic benefit is for extreme poverty only; the variable ones for both lines.
        if (perCapita <= BenefitLimits.extremePovertyLine)
            addItem(basicTitle, 1, BenefitLimits.basicBenefit);

        // With the caps, 7 children count as 5 (5×41 = 205) and 3 teenagers count as 2 (2×48 =
        // 96).
        addItem(childTitle, Math.min(children, BenefitLimits.maxChildren), BenefitLimits.childBenefit);
        addItem(teenTitle, Math.min(teenagers, BenefitLimits.maxTeenagers), BenefitLimits.teenBenefit);

        // Items stay empty only when no basic item was added and there are no children or
        // teenagers; the band's lower bound is shown as the first cent above extremePovertyLine.
        if (items.isEmpty())
            denyReason = String.format(noChildrenReason, money(perCapita), money(BenefitLimits.extremePovertyLine + 0.01), money(BenefitLimits.povertyLine));
    }

    private void addItem(String title, int total, double value)
    {
        // A zero count adds no item, so it affects neither hasBenefit nor the total.
        if (total == 0) return;

        items.add(new ViewState().put("title", title).put("total", total).put("totalValue", total * value));
        benefit += total * value;
    }

    private static String money(double value)
    {
        // Brazilian formatting, for example 1234.5 becomes "R$ 1.234,50".
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", value);
    }

    public double getIncome() { return income; }

    public double getIncomePerCapita() { return income / (adults + children + teens); }

    public int getAdults() { return adults; }

    public int getChildren() { return children; }

    public int getTeens() { return teens; }

    /**
     * True exactly when the constructor left denyReason empty.
     */
    public boolean hasBenefit() { return ! items.isEmpty(); }

    public double getBenefit() { return benefit; }

    /**
     * Empty when there is a benefit.
     */
    public String getDenyReason() { return denyReason; }

    public List<ViewState> getItems() { return items; }
}
