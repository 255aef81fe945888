/*
 * Tests the persistence rules through ResponsibleBD and BeneficiaryBD on a started app. Saving an
 * existing NIS updates that row rather than inserting a new one. Beneficiaries are matched by
 * responsible and title, and they keep the responsible's totalBeneficiary count. Invalid column
 * values block the write. findArray returns a typed array sorted by OrderBy. first() also asserts
 * that exactly one responsible row exists.
 */
package core.mvc;

import static org.junit.Assert.*;

import com.garvinor.bolsafamilia.AppTest;
import com.garvinor.bolsafamilia.mvc.*;

import core.db.OrderBy;

import org.junit.Before;
import org.junit.Test;

/**
 * The data rules under the screens: ResponsibleBD/BeneficiaryBD over BusinessBase.
 */
public class BusinessBaseTest extends AppTest
{
	@Before
	public void setUp()
	{
		start();
	}

	private ResponsibleVO first()
	{
		ValueBase[] rows=new ResponsibleBD(new ResponsibleVO()).findArray();
		assertEquals(1,rows.length);
		return (ResponsibleVO)rows[0];
	}

	@Test
	public void savingAStoredNisUpdatesThatRow()
	{
		int id=store("12345678901","Ana","Liberado","01/2024//R$ 1",100).get("id").asInt();
		// Same NIS, with a new title, an empty history and timeLastOn 999.
		ResponsibleVO again=new ResponsibleVO().set("nis","12345678901").set("title","Bia").set("history","").set("timeLastOn",999);
		assertTrue(new ResponsibleBD(again).save());
		ResponsibleVO row=first();
		// The id is kept and the title is updated, but timeLastOn stays 100 and the empty history
		// does not replace the stored one.
		assertEquals(id,row.get("id").asInt());
		assertEquals("Bia",row.get("title").toString());
		assertEquals(100,row.get("timeLastOn").asInt());
		assertEquals("01/2024//R$ 1",row.get("history").toString());
	}

	@Test
	public void beneficiariesCountOnTheirResponsible()
	{
		Object id=store("12345678901","Ana","Liberado","",0).get("id");
		assertTrue(new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","Lia")).save());
		// The same responsible and title update the existing beneficiary instead of adding one, so
		// the count stays at 1 and the city becomes Crato.
		assertTrue(new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","Lia").set("city","Crato")).save());
		assertEquals(1,new BeneficiaryBD(new BeneficiaryVO()).count());
		assertEquals(1,first().get("totalBeneficiary").asInt());
		assertEquals("Crato",new BeneficiaryBD(new BeneficiaryVO()).value().get("city").toString());

		// A delete without responsibleId matches nothing and returns false.
		assertFalse(new BeneficiaryBD(new BeneficiaryVO().set("title","Lia")).delete());
		assertTrue(new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","Lia")).delete());
		assertEquals(0,new BeneficiaryBD(new BeneficiaryVO()).count());
		assertEquals(0,first().get("totalBeneficiary").asInt());
	}

	@Test
	public void brokenColumnSpecsWriteNothing()
	{
		// Rejected cases: a NIS of 9 or 12 digits, a one-letter title and a missing
		// totalBeneficiary; none of them is written.
		assertFalse(new ResponsibleBD(new ResponsibleVO().set("nis","123456789").set("title","Ana").set("totalBeneficiary",0)).save());
		assertFalse(new ResponsibleBD(new ResponsibleVO().set("nis","123456789012").set("title","Ana").set("totalBeneficiary",0)).save());
		assertFalse(new ResponsibleBD(new ResponsibleVO().set("nis","1234567890").set("title","A").set("totalBeneficiary",0)).save());
		assertFalse(new ResponsibleBD(new ResponsibleVO().set("nis","1234567890").set("title","Ana")).save());
		assertEquals(0,new ResponsibleBD(new ResponsibleVO()).count());

		Object id=store("1234567890","Ana","Liberado","",0).get("id");
		// A one-letter beneficiary title is rejected too, leaving both counts at 0.
		assertFalse(new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","L")).save());
		assertEquals(0,new BeneficiaryBD(new BeneficiaryVO()).count());
		assertEquals(0,first().get("totalBeneficiary").asInt());
	}

	@Test
	public void findArrayIsTypedAndSortByOrders()
	{
		store("12345678901","Bia","Liberado","",0);
		store("12345678902","Ana","Liberado","",0);
		store("12345678903","Caio","Liberado","",0);
		ValueBase[] rows=new ResponsibleBD(new ResponsibleVO()).sortBy(new OrderBy().add("title",OrderBy.Direction.ASC)).findArray();
		// The array's runtime type is ResponsibleVO[], so callers can cast the whole array.
		assertTrue(rows instanceof ResponsibleVO[]);
		assertEquals("Ana",rows[0].get("title").toString());
		assertEquals("Bia",rows[1].get("title").toString());
		assertEquals("Caio",rows[2].get("title").toString());
	}
}
