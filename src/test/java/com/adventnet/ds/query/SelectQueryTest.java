package com.adventnet.ds.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class SelectQueryTest
{
	@BeforeAll
	public static void createTables() throws Exception
	{
		System.setProperty("db.url", "jdbc:h2:mem:selectquerytest;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		try (Connection con = DBUtilities.getInstance().getConnection("test"); Statement st = con.createStatement())
		{
			st.execute("CREATE TABLE StatusDefinition (STATUSID BIGINT PRIMARY KEY, STATUSNAME VARCHAR(250))");
			st.execute("CREATE TABLE WorkOrder (WORKORDERID BIGINT PRIMARY KEY, TITLE VARCHAR(250), CREATEDTIME BIGINT)");
			st.execute("CREATE TABLE WorkOrderStates (WORKORDERID BIGINT PRIMARY KEY, STATUSID BIGINT, OWNERID BIGINT)");
			st.execute("CREATE TABLE WorkOrder_Recipients (WORKORDERID BIGINT, RECIPIENT_EMAIL VARCHAR(250))");
			st.execute("INSERT INTO StatusDefinition VALUES (1, 'Open'), (2, 'Closed')");
			st.execute("INSERT INTO WorkOrder VALUES (1, 'Printer jam', 100), (2, 'Mail down', 400), (3, 'printer toner', 300), "
			           + "(4, 'VPN_access', 200), (5, 'VPNXaccess', 500)");
			st.execute("INSERT INTO WorkOrderStates VALUES (1, 1, 7), (2, 2, 7), (3, 1, NULL), (4, 1, 8), (5, 2, 8)");
			st.execute("INSERT INTO WorkOrder_Recipients VALUES (2, 'a@x.com'), (2, 'b@x.com'), (3, 'O''Brien@x.com')");
		}
	}

	private static List<Object> ids(DataObject dobj, String table)
	{
		List<Object> ids = new ArrayList<Object>();
		Iterator it = dobj.getRows(table);
		while (it.hasNext())
		{
			ids.add(((Row) it.next()).get("WORKORDERID"));
		}
		return ids;
	}

	private static List<Object> workOrders(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn("WorkOrder", "WORKORDERID", true));
		return ids(DataAccessUtil.getInstance().get(query), "WorkOrder");
	}

	@Test
	public void criteriaSelectTheRowsTheyName() throws Exception
	{
		Column title = Column.getColumn("WorkOrder", "TITLE");
		assertEquals(List.of(2L), workOrders(new Criteria(title, "Mail down", QueryConstants.EQUAL)));
		assertEquals(List.of(1L, 3L, 4L, 5L), workOrders(new Criteria(title, "Mail down", QueryConstants.NOT_EQUAL)));
		assertEquals(List.of(1L, 3L), workOrders(new Criteria(title, "*printer*", QueryConstants.LIKE, false)));
		assertEquals(List.of(3L), workOrders(new Criteria(title, "*printer*", QueryConstants.LIKE)));
		// "_" is no wildcard: only the title with the underscore matches
		assertEquals(List.of(4L), workOrders(new Criteria(title, "vpn_access", QueryConstants.LIKE, false)));
		assertEquals(List.of(2L, 4L), workOrders(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new long[] { 2, 4, 9 }, QueryConstants.IN)));
		assertEquals(List.of(1L, 3L, 5L), workOrders(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[] { 2L, 4L }, QueryConstants.NOT_IN)));
		assertEquals(List.of(), workOrders(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Object[0], QueryConstants.IN)));
		Criteria early = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), 300L, 7);
		Criteria mail = new Criteria(title, "*mail*", QueryConstants.LIKE, false);
		assertEquals(List.of(1L, 2L, 4L), workOrders(early.or(mail)));
		assertEquals(List.of(), workOrders(early.and(mail)));
		assertEquals(List.of(3L, 5L), workOrders(early.or(mail).negate()));
		// the text form reads back into the same condition
		assertEquals(List.of(1L, 2L, 4L), workOrders(new Criteria(early.or(mail).toString(), Boolean.TRUE)));
	}

	@Test
	public void joinSortAndRangeGiveOnePageInOrder() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "WorkOrderStates", Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));
		query.addJoin(new Join("wo", "WorkOrder_Recipients", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("wo", "TITLE"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		query.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"));
		query.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("wo", "CREATEDTIME"), false));
		DataAccessUtil.setRangeWithSort(query, new Range(2, 2), new SortColumn[0]);
		// open requests newest first: 3 (300), 4 (200), 1 (100); the page from the second row holds 4 and 1
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		assertEquals(List.of(4L, 1L), ids(dobj, "wo"));
		assertEquals("Open", dobj.getFirstValue("StatusDefinition", "STATUSNAME"));
		assertEquals(1, dobj.size("StatusDefinition"));
		assertEquals(-1, dobj.size("WorkOrder_Recipients"));

		query.setRange(null);
		query.setCriteria(null);
		dobj = DataAccessUtil.getInstance().get(query);
		Row mailDown = dobj.getRow("wo", new Criteria(Column.getColumn("wo", "WORKORDERID"), 2L, 0));
		List<Object> mails = new ArrayList<Object>();
		for (Iterator it = dobj.getRows("WorkOrder_Recipients", mailDown); it.hasNext();)
		{
			mails.add(((Row) it.next()).get("RECIPIENT_EMAIL"));
		}
		assertEquals(List.of("a@x.com", "b@x.com"), mails);
	}

	@Test
	public void selectSqlRunsAsItIs() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder_Recipients"));
		query.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "WORKORDERID").count());
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"), new String[] { "O'Brien@x.com", "a@x.com" }, QueryConstants.IN));
		try (Connection con = DBUtilities.getInstance().getConnection("test"); Statement st = con.createStatement();
		     ResultSet rs = st.executeQuery(RelationalAPI.getInstance().getSelectSQL(query)))
		{
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
