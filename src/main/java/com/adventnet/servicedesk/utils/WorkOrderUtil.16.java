package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public Long getDefaultSiteId() throws Exception {
		Long siteId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// Only sites with a null REGIONID are candidates. The first one returned is taken as the
		// default.
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);

		if (siteDO.getFirstValue("SiteDefinition", "SITEID") != null) {
			siteId = (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
		// Reached only when no such site exists, so this always logs null and returns null.
		logger.log(Level.FINE, "defaultsiteId== {0}", siteId);
		return siteId;
	}
	public DataObject getPrioritymatrixDO() throws Exception{
	  SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
	  sql.addSelectColumn(Column.getColumn("PriorityMatrix", "*"));
	  DataObject pmDO = DataAccessUtil.getInstance().get(sql);
	  return pmDO;
	}
	public Hashtable getPriorityMatrix()
	{
		Hashtable priorityMatrix = (Hashtable)CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
		if(priorityMatrix == null){
		try{
			// Re-checked inside the lock so concurrent first callers on this instance build and
			// cache the map only once.
			synchronized (this) {
				priorityMatrix=(Hashtable)CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
				if(priorityMatrix == null){
					priorityMatrix = new Hashtable();
					
					  DataObject pmDO = getPrioritymatrixDO();
					  Iterator rows = pmDO.getRows("PriorityMatrix");
					  Row row = null;
					  String impactId = null,urgencyId = null,priorityId = null;
					  // keyed as "impactId##urgencyId"
					  while(rows.hasNext()){
						  row = (Row) rows.next();
						  impactId=((Long) row.get("IMPACTID")).toString();
						  urgencyId = ((Long)row.get("URGENCYID")).toString();
						  priorityId = ((Long)row.get("PRIORITYID")).toString();
						  priorityMatrix.put(impactId+"##"+urgencyId,priorityId);
					  }
					  List<String> dependentTables = new ArrayList<>();
					   dependentTables.add("PriorityMatrix");
					   // Registered with PriorityMatrix as its dependent table.
					   CacheUtil.addToCache("PRIORITY_MATRIX_MAPPING", priorityMatrix, dependentTables);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception Occurred while retrieving Priority mappings From matrix table",e);
		}
		}
		return priorityMatrix;
	}

	public Long getPriorityFromMatrix(Long impact,Long urgency)throws Exception{
	  Hashtable priorityMatrixMapping = this.getPriorityMatrix();
	  // The key must match the "impactId##urgencyId" form built in getPriorityMatrix. For example,
	  // impact 2 and urgency 3 look up "2##3". A null impact gives "null##3", which finds nothing.
	  if(priorityMatrixMapping!=null && !priorityMatrixMapping.isEmpty() && priorityMatrixMapping.containsKey(impact+"##"+urgency)){
		  return Long.valueOf(priorityMatrixMapping.get(impact+"##"+urgency).toString());
	  }
	  // -1 means no matrix entry exists for this impact and urgency pair.
	  return new Long("-1");
	}

	public String getTechOverridePriority(){
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PriorityMatrix",0);
			Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TechOverride",0);
			criteria = criteria.and(criteria1);
			DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			// Every path that cannot read a stored value answers "true", including the exception
			// handler.
			if(!pmDO1.containsTable("GlobalConfig")) {
				return "true";
			}
			Row row1 = pmDO1.getRow("GlobalConfig", criteria);
			logger.log(Level.FINE, "PriorityMatrix TechOverride row :"+row1);
			if(row1!=null){
				String dbTechOverride = (String)row1.get("PARAMVALUE");
				return dbTechOverride;
			}
			else {
				// With no stored row, the default "true" is saved so later reads find a value.
				DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "PriorityMatrix");
				row.set("PARAMETER", "TechOverride");
				row.set("PARAMVALUE", "true");
				pmDO.addRow(row);
				ResourcesUtil.getInstance().add(pmDO);
				return "true";
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while updating GlobalConfig",e);
			return "true";
		}
	}

	public JSONObject getCSIModel() throws Exception{
		return getCSIModel(true);
	}

	public String getTranslatedCacheKey(boolean isTranslationNeeded) throws Exception{
		String cacheKey = "";
		if(isTranslationNeeded){
			try {
				// The flag is set only around the translation lookup and removed in finally, so it
				// never stays on the thread after this call.
				APIContext.getThreadLocal().put("ignore_operation", true);
				cacheKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject("request", "category");
			}catch(Exception e){
				logger.log(Level.FINE,"Exception while getting cache key for translated CSI model");
			}finally{
				APIContext.getThreadLocal().remove("ignore_operation");
			}
		}
		return cacheKey;
	}
	public JSONObject getCSIModel(boolean translationNeeded) throws Exception{
		ArrayList tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");
		tableNames.add("SubCategoryDefinition");
		tableNames.add("ItemDefinition");
		JSONObject csiJSON = null;

		// Each translation key gets its own cache entry. An empty key means the untranslated
		// model.
		String translationCacheKey = getTranslatedCacheKey(translationNeeded);

		csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL"+translationCacheKey, tableNames, true);

		if(csiJSON==null) {
			// Re-read under the lock so that only one thread per instance builds the model when
			// several miss the cache together.
			synchronized (this) {
				csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL"+translationCacheKey, tableNames, true);
				if(csiJSON==null) {
					String itemColumnName = "NAME";
					String subCategoryColumnName = "NAME";
					String categoryColumnName = "CATEGORYNAME";

					try {
						if (translationNeeded) {
							APIContext.getThreadLocal().put("ignore_operation", true);

							itemColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("item"), EntityFields.getFieldByName(Entity.getByName("item"), "name")).getColumnName();
							subCategoryColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("subcategory"), EntityFields.getFieldByName(Entity.getByName("subcategory"), "name")).getColumnName();
							categoryColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("category"), EntityFields.getFieldByName(Entity.getByName("category"), "name")).getColumnName();
						}
					} catch(Exception e) {
						logger.log(Level.FINE,"Exception while getting translated column names for CSI model");
					} finally {
						APIContext.getThreadLocal().remove("ignore_operation");
					}

					SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
					catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
					catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
					DataObject catDO = DataAccessUtil.getInstance().get(catSQL);

					SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
					subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
					subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
					DataObject sCatDO = DataAccessUtil.getInstance().get(subCatSQL);

					SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
					itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
					itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
					DataObject itemDO = DataAccessUtil.getInstance().get(itemSQL);

					HashMap itemandSubCatMap = new HashMap();
					JSONObject itemJSON = new JSONObject();
					Iterator itemIter = itemDO.getRows("ItemDefinition");

					while(itemIter.hasNext()) {
						Row itemRow = (Row) itemIter.next();
						Long itemKey = (Long) itemRow.get("ITEMID");
						// Unboxed to long, so an item with a null SUBCATEGORYID throws
						// NullPointerException. It is boxed back to Long as the map key, which
						// keeps lookups by the Long scKey below working.
						long subCat = (Long) itemRow.get("SUBCATEGORYID");
						String itemValue = (String) itemRow.get(itemColumnName);
						Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");

						// Items are grouped first so each subcategory can pick up its item map in
						// the next loop. The result nests as {categoryId: [name, {subCategoryId:
						// [name, {itemId: [name, {}, isDeleted]}, isDeleted]}, isDeleted]}.
						if (itemandSubCatMap.get(subCat) == null) {
							itemJSON = new JSONObject();
						} else {
							itemJSON = (JSONObject) itemandSubCatMap.get(subCat);
						}
						ArrayList itemArray = new ArrayList();
						itemArray.add(itemValue);
						// The empty object keeps items in the same three-slot shape as categories
						// and subcategories, where slot 1 holds the children.
						itemArray.add(new JSONObject());
						itemArray.add(isItemDeleted);
						itemJSON.put(itemKey.toString(), itemArray);
						itemandSubCatMap.put(subCat, itemJSON);
					}

					JSONObject subCatJSON = new JSONObject();
					HashMap subCatandCatMap = new HashMap();
					Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition");

					while (sCatIter.hasNext()) {
						Row sCatRow = (Row) sCatIter.next();
						Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
						Long cat = (Long) sCatRow.get("CATEGORYID");
						String scValue = (String) sCatRow.get(subCategoryColumnName);
						Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");

						if (subCatandCatMap.get(cat) == null) {
							subCatJSON = new JSONObject();
						} else {
							subCatJSON = (JSONObject) subCatandCatMap.get(cat);
						}
						ArrayList subCatItemArray = new ArrayList();
						subCatItemArray.add(scValue);

						// A subcategory with no items still gets an empty child map. Items whose
						// subcategory is not listed are never attached.
						if (itemandSubCatMap.get(scKey) != null) {
							subCatItemArray.add((JSONObject) itemandSubCatMap.get(scKey));
						} else {
							subCatItemArray.add(new JSONObject());
						}
						subCatItemArray.add(isSubCatDeleted);
						subCatJSON.put(scKey.toString(), subCatItemArray);
						subCatandCatMap.put(cat, subCatJSON);
					}

					csiJSON = new JSONObject();
					Iterator catIter = catDO.getRows("CategoryDefinition");

					while (catIter.hasNext()) {
						Row catRow = (Row) catIter.next();
						Long ckey = (Long) catRow.get("CATEGORYID");
						String cvalue = (String) catRow.get(categoryColumnName);
						Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
						ArrayList catSubCatArray = new ArrayList();
						catSubCatArray.add(cvalue);

						// Subcategories whose category row is absent never appear in the result.
						if (subCatandCatMap.get(ckey) != null) {
							catSubCatArray.add((JSONObject) subCatandCatMap.get(ckey));
						} else {
							catSubCatArray.add(new JSONObject());
						}
						catSubCatArray.add(isCatDeleted);
						csiJSON.put(ckey.toString(), catSubCatArray);
					}
					CacheManager.getCacheRepository().addToCache("CSI_MODEL"+translationCacheKey, csiJSON, tableNames);
				}
			}
		}
		logger.log(Level.FINE, "CSI : {0}", csiJSON);
		return csiJSON;
	}

	public JSONObject getGroupTechModel() throws Exception {
		logger.log(Level.FINE, "1--->MODIFIED WOUtil.getGroupTechModel {0}", System.currentTimeMillis());
		ArrayList tableNames = new ArrayList();
		tableNames.add("PortalTechnicians");
		tableNames.add("Queue_Technician");
		JSONObject grpTechJSON=null;

		grpTechJSON = (JSONObject)CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
		if(grpTechJSON==null) {
			synchronized (this) {
				// Re-read inside the lock so only one thread on this instance rebuilds the model
				// after a miss.
				grpTechJSON = (JSONObject)CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
				if(grpTechJSON==null) {
					grpTechJSON = new JSONObject();
					// Key "0" holds every technician. The remaining keys are queue ids, each
					// mapped to that queue's technicians.
					grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());

					logger.log(Level.FINE, "2--->getGroupTechModel {0}", System.currentTimeMillis());
					HashMap<Long, ArrayList<Long>> queueIDHash = TechQueueMappingUtil.getInstance().getGroupVsTechs();

					logger.log(Level.FINE, "3--->getGroupTechModel {0}", System.currentTimeMillis());
					for (Map.Entry<Long, ArrayList<Long>> entry : queueIDHash.entrySet()) {
						Long queueId = entry.getKey();

						ArrayList techArray = queueIDHash.get(queueId);
						grpTechJSON.put(queueId.toString(), techArray);
					}

					logger.log(Level.FINE, "4--->getGroupTechModel {0}", System.currentTimeMillis());
					CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
				}
			}
		}
		return grpTechJSON;
	}

	public JSONObject getSiteTechModel() throws Exception {

		return TechSiteMappingUtil.getInstance().getSiteTechModel();
	}

	public JSONObject getTechID_NameModel() throws Exception {
		Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
		JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
		ArrayList getTechOnLeave = new ArrayList();
		// With no leave list the list stays empty and no one is marked "leave".
		if(techStatus.opt("techOnLeave") != null)
			getTechOnLeave = (ArrayList)((JSONArray)techStatus.opt("techOnLeave")).toList();
		JSONObject techid_NameJson = new JSONObject();
		Enumeration e = hash.keys();
		while (e.hasMoreElements()) {
			Object id = e.nextElement();
			Object name = hash.get(id);
			// Each entry is [{}, name] and, only when any status data exists, a third slot with
			// the status. Technicians without their own status get "logout". A fourth slot holding
			// "leave" is added for those on the leave list.
			ArrayList techArray = new ArrayList();
			techArray.add(new JSONObject());
			techArray.add(name);
			if(techStatus.length() > 0) {
				Object availStatus = techStatus.opt(id.toString());
				if(availStatus!=null) {
					techArray.add(availStatus);
				}
				else {
					techArray.add("logout");
				}
				
				if( getTechOnLeave.contains( (Long)id ) ){//processing status on leave list
					techArray.add("leave");
				}
			}
			techid_NameJson.put(id.toString(),techArray);
		}
		return techid_NameJson;
	}


	public StringBuffer getNumericAdditionalFieldLength(String columnName,String aliasName) throws Exception{

		StringBuffer fixedLength = new StringBuffer();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(new Column("ColumnAliases", "FIXED_LENGTH"));
		sql.addSelectColumn(new Column("ColumnAliases", "ONLY_NUMERIC"));
		Column column1= new Column("ColumnAliases", "COLUMNNAME");
		Criteria cri= new Criteria(column1, columnName, 0);
		column1 = new Column("ColumnAliases", "ALIASNAME");
		cri= cri.and(column1, aliasName, 0);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Each matching row appends "FIXED_LENGTH,ONLY_NUMERIC". With no match the buffer is
		// returned empty.
		if(dObject.containsTable("ColumnAliases")) {
			Iterator it = dObject.getRows("ColumnAliases");
			while(it.hasNext()) {
				Row userRow = (Row) it.next();

				fixedLength.append((Object)userRow.get("FIXED_LENGTH"));
				fixedLength.append(",");
				fixedLength.append((Object)userRow.get("ONLY_NUMERIC"));
			}
		}

		return fixedLength;
	}



}
