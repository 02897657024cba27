package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public void applyOLAForRequest(DataObject woDO, DataObject historyDO) throws Exception {

		logger.log(Level.INFO, "Inside applyOLAForRequest method");

		Long currentTime = System.currentTimeMillis();
		if ( woDO != null && woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
			Row woRow = woDO.getRow("WorkOrder");
			Long siteID = (Long)woRow.get("SITEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			Long woId = null;
			Long olaId = null;
			Long olaStatus = null;
			Long olaNotConfiguredStatusId =  HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");

			Object obj = woRow.get("WORKORDERID");
			// WORKORDERID is either a Long or a UniqueValueHolder; in the latter case the id is
			// read from the holder.
			if (obj instanceof Long) {
				woId = (Long) woRow.get("WORKORDERID");
			}
			else {
				UniqueValueHolder uvh = (UniqueValueHolder)woRow.get("WORKORDERID");
				woId = (Long) uvh.getValue();
			}

			Long slaId = (Long) woRow.get("SLAID");

			// An OLA is looked up only when the request has both an SLA and a queue; otherwise
			// OLAID is cleared and the due time set to 0.
			if (slaId != null &&  woDO.containsTable("WorkOrder_Queue")) {
				Long queueId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
				olaId = getOLAID(slaId, QueueUtil.getInstance().getQueueName(queueId), siteID, isCatalogTemplate);
				// Stays 0 when no OLA matches the queue, so a null OLAID is saved with a due time
				// of 0.
				Long ola_due_time = 0L;

				if (olaId != null) {
					Row wosRow = woDO.getRow("WorkOrderStates");
					Long oldStatusId = (Long)wosRow.getOriginalValue("STATUSID");
					Long statusId = (Long)wosRow.get("STATUSID");
					Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;
					// Counts as completed-to-pending only when an original status exists, differs
					// from the new one, was not pending and the new one is. A row with no original
					// STATUSID never counts.
					if ((oldStatusId != null) && !oldStatusId.equals(statusId)
							&& !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)
							&& HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
						isStatusChangedFromCompletedToPending = Boolean.TRUE;
					}
					
					//handling dependencies
					DataObject groupInfoDO = null;
					DataObject groupAssessDO = null;
					// With no id, both dependency objects stay null and are passed on as null.
					if(woId != null) {
						SelectQuery groupInfoSQL = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
						groupInfoSQL.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
						Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
						groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
						groupInfoSQL.setCriteria(groupCriteria);

						groupInfoDO = DataAccessUtil.getInstance().get(groupInfoSQL);
                      
						groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
					}
					
					ola_due_time = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, queueId,
																										 								currentTime, groupInfoDO, groupAssessDO, Boolean.TRUE, historyDO, isStatusChangedFromCompletedToPending);

					olaStatus = (Long) woDO.getFirstValue("WorkOrderStates","OLA_STATUS");

					// Once an OLA applies, a missing or "Not Configured" status becomes "Not
					// Violated"; any other status left by the timer update is kept.
					if (olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId)) {
						woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
					}
				}

				woRow.set("OLAID", olaId);
				woRow.set("OLA_DUETIME", new Long(ola_due_time));
			}
			else {
				woRow.set("OLAID", null);
				woRow.set("OLA_DUETIME", new Long(0));

			}

			// Read again after either branch so every request ends with a status: null becomes
			// "Not Configured", existing values are kept.
			olaStatus = (Long) woDO.getFirstValue("WorkOrderStates","OLA_STATUS");

			if (olaStatus == null) {
				woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
			}

			// Runs last so every value set above on the row reaches the data object.
			woDO.updateRow(woRow);
		}
	}

	public Long getOLAID(Long slaId, String queueName, Long siteId, Boolean isCatalogTemplate) throws Exception {
		Long olaId = null;

		DataObject slaDO = null;
		// Catalog templates use the SLA data for the template's own SLA; other requests use the
		// site's SLA data.
		if(!isCatalogTemplate)
			slaDO =  getInstance().getSLADO(siteId);
		else{
			slaDO =  getInstance().getSLADOForServiceTemplate(slaId);
		}

		Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
		olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), queueName, 0, false));

		// Returns null when no OLA definitions are loaded or none matches both the SLA and the
		// queue name.
		if (slaDO.containsTable("OLADefinition")) {
			Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
			olaId = olaRow != null ? (Long) olaRow.get("OLAID") : null;
		}
		logger.log(Level.FINE, "OLAID : {0}", olaId);
		return olaId;
	}

	private Long getMatchingSLA(Long siteID, DataObject dupwoDO) throws Exception {
		Long matchID = null;
		DataObject slaDO = getSLADO(siteID, dupwoDO);
		Iterator itSLA = slaDO.getRows("SLADefinition");

		// SLAs are tried in row order and the first match wins. An SLA with no select query row is
		// skipped; an exception while matching is logged and counts as no match.
		while (itSLA.hasNext()) {
			Row slaRow = (Row) itSLA.next();
			Long slaID = (Long) slaRow.get("SLAID");
			Row slaSQRow = slaDO.getRow("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, 0));
			if (slaSQRow != null) {
				Long queryID = (Long) slaSQRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria queryCriteria = sq.getCriteria();
				logger.log(Level.FINE, " slaID {0} queryID {1}", new Object[] { slaID, queryID });
				logger.log(Level.FINE, " queryCriteria {0}", queryCriteria);
				try {
					boolean aa = matches(dupwoDO, queryCriteria);
					if (aa) {
						matchID = slaID;
						break;
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, " Exception while trying to get the match workorder row, "
					           + "against the sla. ");
				}
			}
		}

		logger.log(Level.FINE, "getMatchingSLA >>> matching slaID is  {0}", matchID);
		return matchID;

	}

	/**
	 * Checks whether the request data matches the given criteria.
	 * 
	 * @param dataObject Request Data to be matched with the criteria
	 * @param criteria Criteria to be matched
	 */
	public boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
		// A null criteria matches any request.
		if (criteria == null) {
			return true;
		}
		Criteria lc = criteria.getLeftCriteria();
		Criteria rc = criteria.getRightCriteria();

		if ((lc == null) && (rc == null)) {
			String tableName = criteria.getColumn().getTableAlias();

			try {
				if ((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))
				    || criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID")) {
					Object value = criteria.getValue();

					// For queue and requester conditions whose value is a derived column, the
					// subquery's criteria replaces the outer one and is matched against the
					// request.
					if ((value != null) && (value instanceof DerivedColumn queueDefDerivedCol)) {
						SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();

						if (subQuery != null) {
							criteria = subQuery.getCriteria();

							if (criteria == null) {
								return true;
							}
							Criteria lcSubQuery = criteria.getLeftCriteria();
							Criteria rcSubQuery = criteria.getRightCriteria();

							if ((lcSubQuery != null) || (rcSubQuery != null)) {
								return matches(dataObject, criteria);
							}

							tableName = criteria.getColumn().getTableAlias();

							// A null value on QUEUEID or QUEUENAME is an emptiness test.
							// Comparator 0 holds when the request has no row in that table,
							// comparator 1 when it has one. Other comparators fall through to the
							// row lookup.
							if ((criteria.getValue() == null) && (criteria.getColumn().getColumnName().equals("QUEUEID")
							                                      || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
								if (criteria.getComparator() == 0) {
									return !dataObject.containsTable(criteria.getColumn().getTableAlias());
								}
								else if (criteria.getComparator() == 1) {
									return dataObject.containsTable(criteria.getColumn().getTableAlias());
								}
							}
						}
					}
					else if ((criteria.getValue() == null) && criteria.getColumn().getTableAlias().equals("WorkOrder_Queue")
					         && criteria.getColumn().getColumnName().equals("QUEUEID")) {
						if (criteria.getComparator() == 0) {
							return !dataObject.containsTable(criteria.getColumn().getTableAlias());
						}
						else if (criteria.getComparator() == 1) {
							return dataObject.containsTable(criteria.getColumn().getTableAlias());
						}
					}
				}
				else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME")
				         && (criteria.getValue() == null)) {
					Row deptRow = dataObject.getRow("DepartmentDefinition");

					String deptName = (String) deptRow.get("DEPTNAME");

					if (criteria.getComparator() == 0) {
						return "None".equalsIgnoreCase(deptName);
					}
					else if (criteria.getComparator() == 1) {
						return !"None".equalsIgnoreCase(deptName);
					}
				}

				return isTableRowPresentForCriteria(dataObject, criteria, tableName);
			}
			catch (DataAccessException ignore) {
				// Only criteria with a value are rebuilt from their string form before the row
				// check is retried.
				if (criteria.getValue() != null) {
					criteria = new Criteria(criteria.toString(), false);
				}
				return isTableRowPresentForCriteria(dataObject, criteria, tableName);
			}
		}
		else {
			String oper = criteria.getOperator();

			// Only the exact operator " AND " is treated as AND; any other operator is evaluated
			// as OR.
			if (oper.equals(" AND ")) {
				if ((lc != null) && (rc != null) && (lc.getColumn() != null) && (rc.getColumn() != null)) {
					String lcColumnName = lc.getColumn().getColumnName();
					String rcColumnName = rc.getColumn().getColumnName();

					// A recipient email paired with TO_CC_BCC must hold on the same row, so both
					// are joined and checked together. Under MSP or SCP, a comparator 3 on the
					// email side is negated and the row check inverted, so it holds when no row
					// matches the negated pair.
					if ((lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC"))) {
						boolean negate = false;

						if (ServiceDeskUtil.isMSPOrSCP()) {
							if (lcColumnName.equals("RECIPIENT_EMAIL") && (lc.getComparator() == 3)) {
								lc = lc.negate();
								negate = true;
							}
							else if (rcColumnName.equals("RECIPIENT_EMAIL") && (rc.getComparator() == 3)) {
								rc = rc.negate();
								negate = true;
							}
						}

						Criteria joinedCrit = lc.and(rc);
						String tableName = lc.getColumn().getTableAlias();

						if (ServiceDeskUtil.isMSPOrSCP() && negate) {
							return !isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
						}
						else {
							return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
						}
					}
					else {
						// Checked separately, each side may be satisfied by a different row.
						return (matches(dataObject, lc) && matches(dataObject, rc));
					}
				}
				else {
					return (matches(dataObject, lc) && matches(dataObject, rc));
				}
			}
			else {
				return (matches(dataObject, lc) || matches(dataObject, rc));
			}
		}
	}

	/**
	 * Loads a site's SLAs with escalations, select queries, escalation targets and OLA definitions
	 * into one data object, filtered on SITEID only.
	 */
	protected SelectQueryImpl createSLASelectQuery(Long siteID) {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
		String[] joinCol11 = { "SLAID" };
		String[] joinCol12 = { "SLAID" };
		Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, 2);
		sqi.addJoin(join1);
		String[] joinCol41 = { "SLAID" };
		String[] joinCol42 = { "SLAID" };
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, 2);
		sqi.addJoin(join4);

		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, 2);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, 1);
		sqi.addJoin(join6);

		Join olaJoin = new Join("SLADefinition", "OLADefinition", joinCol11, joinCol11, 1);
		sqi.addJoin(olaJoin);
		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0));
		logger.log(Level.FINE, "createSLASelectQuery >>> sql is {0}", sqi);
		return sqi;
	}

	public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
		return getSLADO(siteID);
	}

	public DataObject getSLADO(Long siteID) throws Exception {
		Long slaSiteID = null;
		if (siteID != null) {
			slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
		}

		// The key is the referred site id, or "DEFAULT_SITE" when there is none, so sites
		// referring to the same site share one entry.
		String dynaKey = slaSiteID == null ? "DEFAULT_SITE" : slaSiteID.toString();
		DataObject slaDO = (DataObject) CacheUtil.getFromLRUCache("SLA_DO", dynaKey);
		if (slaDO == null) {
			SelectQueryImpl sql = createSLASelectQuery(slaSiteID);
			// Only SLAs that are neither deleted nor service SLAs are loaded, sorted by ORDERID,
			// which fixes the order getMatchingSLA tries them in.
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, 0)));
			SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
			sql.addSortColumn(sc);
			slaDO = DataAccessUtil.getInstance().get(sql);
			// A null result is not cached, so the next call queries again.
			if(slaDO != null)
			{
				List tableNames = new ArrayList(6);
				tableNames.add("SLADefinition");
				tableNames.add("SLAEscalation");
				tableNames.add("SLA_SelectQuery");
				tableNames.add("EscalateToMediator");
				tableNames.add("EscalateToN");
				tableNames.add("SiteConfigSettings");
				tableNames.add("OLADefinition");
				CacheUtil.addToLRUCache("SLA_DO", dynaKey, slaDO, tableNames);
			}
		}
		logger.log(Level.FINE, "SLA data for site {0} : {1}", new Object[] { siteID, slaDO });
		return slaDO;
	}

	public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {
		return resolveColumnValue(bundle, columnName, "", value, request, null);
	}
}
