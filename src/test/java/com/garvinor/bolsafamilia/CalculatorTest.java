package com.garvinor.bolsafamilia;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvinor.bolsafamilia.benefit.BenefitCalculator;

import org.junit.Test;

/**
 * The benefit calculator's form, its kept inputs and both result layouts; then its rules.
 */
public class CalculatorTest extends AppTest
{
	@Test
	public void allowedThenDeniedFamilyWithInputsKept()
	{
		start();
		tapTile(3);
		EditText income=activity.findViewById(R.id.editText1);
		// Typed one digit at a time so the field reformats after each key: 1,5,0,0,0 reads 150,00.
		for(char c: "15000".toCharArray()) income.append(String.valueOf(c));
		assertEquals("150,00",income.getText().toString());
		Spinner adults=activity.findViewById(R.id.spinner1),children=activity.findViewById(R.id.spinner2),teens=activity.findViewById(R.id.spinner3);
		// 19 adult choices, 20 each for children and teens.
		assertEquals("19 20 20",adults.getCount()+" "+children.getCount()+" "+teens.getCount());
		// Positions give 2 adults, 2 children and 1 teen, the counts the summary shows below.
		adults.setSelection(1);
		children.setSelection(2);
		teens.setSelection(1);
		submit();
		// 150 for 5 people: extreme poverty, basic benefit, two children and a teen.
		assertEquals("Resumo|Valor|Renda familiar|R$ 150,00|Renda por pessoa|R$ 30,00|Adultos|2|Crianças|2|Adolescentes|1|",resume());
		ViewGroup result=activity.findViewById(R.id.viewGroup1);
		assertEquals(activity.getString(R.string.benefitAllowTitle),text(result,R.id.textView1));
		assertEquals("R$ 219,00",text(result,R.id.textView3));
		// 89 + 2 x 41 + 48 = 219.
		assertTrue(texts(result.findViewById(R.id.tableLayout1)).endsWith("Benefício Básico|R$ 89,00|02 x Benefício Variável|R$ 82,00|Benefício Variável Jovem|R$ 48,00|Total|R$ 219,00|"));

		// Back from the result returns to the form with the earlier inputs.
		activity.onBackPressed();
		idle();
		// Looked up again because the form's views were rebuilt.
		income=activity.findViewById(R.id.editText1);
		adults=activity.findViewById(R.id.spinner1);
		children=activity.findViewById(R.id.spinner2);
		teens=activity.findViewById(R.id.spinner3);
		assertEquals("150,00 1 2 1",income.getText()+" "+adults.getSelectedItemPosition()+" "+children.getSelectedItemPosition()+" "+teens.getSelectedItemPosition());
		adults.setSelection(0);
		children.setSelection(0);
		teens.setSelection(0);
		submit();
		// 150 for one person, in poverty with no children or teens: denied.
		assertEquals("Resumo|Valor|Renda familiar|R$ 150,00|Renda por pessoa|R$ 150,00|Adultos|1|",resume());
		result=activity.findViewById(R.id.viewGroup1);
		assertEquals(activity.getString(R.string.benefitDenyTitle),text(result,R.id.textView1));
		assertTrue(text(result,R.id.textView2).contains("não tem crianças"));
	}

	@Test
	public void rulesAtTheLinesAndCaps()
	{
		// Up to 89 per person: extreme poverty, with the basic benefit even without children.
		assertEquals(89+41,new BenefitCalculator(178,1,1,0).getBenefit(),0.001);
		// No income, one adult and no children: the basic 89 alone.
		assertEquals(89,new BenefitCalculator(0,1,0,0).getBenefit(),0.001);
		// Above 89 and up to 178 (inclusive): the variable benefits only, a teen alone is enough.
		assertEquals(41,new BenefitCalculator(179,1,1,0).getBenefit(),0.001);
		// 356 / 2 = 178, still at the line; one teen gives 48.
		assertEquals(48,new BenefitCalculator(356,1,0,1).getBenefit(),0.001);
		// 357 / 2 = 178.50, just over 178, so the family is denied.
		BenefitCalculator above=new BenefitCalculator(357,1,1,0);
		assertFalse(above.hasBenefit());
		assertTrue(above.getDenyReason(),above.getDenyReason().matches(".*R\\$ 178,50.*acima.*R\\$ 178,00 por pessoa.*"));
		// Caps: 5 children, 2 teens.
		BenefitCalculator many=new BenefitCalculator(0,1,7,3);
		// 89 + 205 + 96 = 390; seven children and three teens are paid as five and two.
		assertEquals(89+5*41+2*48,many.getBenefit(),0.001);
		// Each total is the count paid: basic once, then children, then teens.
		assertEquals("1 5 2",many.getItems().get(0).get("total")+" "+many.getItems().get(1).get("total")+" "+many.getItems().get(2).get("total"));
		// An allowed family has an empty deny reason.
		assertEquals("",many.getDenyReason());
	}

	private void submit()
	{
		activity.findViewById(R.id.coreButtonSubmit).performClick();
		idle();
	}

	// The income is formatted by the JVM's pt-BR currency format, whose own space follows the added one.
	private String resume()
	{
		return texts(activity.findViewById(R.id.tableLayout1)).replaceAll("[\\s\u00a0]+"," ");
	}

	private static String texts(View view)
	{
		// Flattens every TextView in tree order, each followed by "|".
		if(view instanceof TextView) return ((TextView)view).getText()+"|";
		String result="";
		if(view instanceof ViewGroup) for(int i=0; i<((ViewGroup)view).getChildCount(); i++) result+=texts(((ViewGroup)view).getChildAt(i));
		return result;
	}
}
