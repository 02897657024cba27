/*
 * Renders the request list page as one HTML string. The page has a filter form, the view heading
 * and a table of requests. The form's view pickers and technician select come from request
 * attributes that the forwarding action set. The table comes from a query built here for the
 * chosen view and the technician parameter. Its header and every cell are rendered through one
 * WorkOrderColumnTransformer and one reused DefaultTransformerContext, and each cell's rendered
 * attributes are read right after its renderCell call. The page is buffered and written only after
 * the table succeeds, so a failed query leaves the response unwritten.
 */
package com.calvodex.servicedesk.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * The page of the request list, the "success" view of /WOListView.do: the view picker
 * (defaultViews, defaultGlobalViews), the view header and the technician filter that
 * WorkOrderListAction put on the request, and the requests of the chosen view in the table view
 * RequestsView, whose header and cells WorkOrderColumnTransformer renders.
 */
public class WOListViewServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(WOListViewServlet.class.getName());

    /** The request's own page, the link of a request's title. */
    private static final String REQUEST_PAGE = "/WorkOrder.do?woMode=viewWO&woID=";

    /**
     * The columns of the view's query: name, table alias, column, header resource key. A column
     * without a header key is not shown; the transformer reads it from the row.
     */
    private static final String[][] COLUMNS = {
        {"WOID", "WorkOrder", "WORKORDERID", "sdp.requests.common.requestid"},
        {"Title", "WorkOrder", "TITLE", "sdp.requests.common.title"},
        {"Requester", "requester", "FIRST_NAME", "sdp.api.field.requester"},
        {"Owner", "technician", "FIRST_NAME", "sdp.common.technician"},
        {"Group", "QueueDefinition", "QUEUENAME", "sdp.admin.orgrole.group"},
        {"Status", "StatusDefinition", "STATUSNAME", "sdp.requests.common.status"},
        {"Priority", "PriorityDefinition", "PRIORITYNAME", "sdp.requests.common.priority"},
        {"SLA", "WorkOrder", "DUEBYTIME", "sdp.requests.newrequest.duebydate"},
        {"RequesterID", "WorkOrder", "REQUESTERID", null},
        {"OWNERID", "WorkOrderStates", "OWNERID", null},
        {"STATUSID", "WorkOrderStates", "STATUSID", null},
        {"ISPENDING", "StatusDefinition", "ISPENDING", null},
        {"PriorityColor", "PriorityDefinition", "PRIORITYCOLOR", null},
        {"Category", "CategoryDefinition", "CATEGORYNAME", null},
        {"TemplateId", "WorkOrder", "TEMPLATEID", null},
        {"IS_CATALOG_TEMPLATE", "WorkOrder", "IS_CATALOG_TEMPLATE", null},
        {"ISPARENT", "WorkOrder", "ISPARENT", null},
        {"CreatedDate", "WorkOrder", "CREATEDTIME", null},
        {"DueBy", "WorkOrder", "DUEBYTIME", null},
        {"FR_DUETIME", "WorkOrder", "FR_DUETIME", null},
        {"RespondedTime", "WorkOrder", "RESPONDEDTIME", null},
        {"ResolvedTime", "WorkOrder", "RESOLVEDTIME", null},
        {"CompletedTime", "WorkOrder", "COMPLETEDTIME", null},
        {"ISOVERDUE", "WorkOrderStates", "ISOVERDUE", null},
        {"IS_FR_OVERDUE", "WorkOrderStates", "IS_FR_OVERDUE", null},
        {"ISREAD", "WorkOrderStates", "ISREAD", null},
        {"ISFCR", "WorkOrderStates", "ISFCR", null},
        {"HASATTACHMENT", "WorkOrderStates", "HASATTACHMENT", null},
        {"IS_CANCEL_REQUESTED", "WorkOrderStates", "IS_CANCEL_REQUESTED", null},
        {"EDITING_STATUS", "WorkOrderStates", "EDITING_STATUS", null},
        {"EDITORID", "WorkOrderStates", "EDITORID", null},
    };

    /**
     * Inline stylesheet for the page. Besides the list table and the filter form, it defines
     * classes such as text-danger, tc-flag-w and tc-fr-due that no markup written in this file
     * names, so they can only take effect through the transformer's rendered values or CSSCLASS.
     */
    private static final String STYLE = "body{font-family:sans-serif;font-size:13px;margin:20px}"
            + "table.list{border-collapse:collapse;width:100%}table.list>thead>tr>th,table.list>tbody>tr>td{border-bottom:1px solid #ddd;padding:6px;text-align:left;vertical-align:middle}"
            + "table.list>thead>tr>th{background:#f2f4f7}.arrowBG{display:inline-block;width:10px;height:10px;border:1px solid #999}"
            + ".text-danger{color:#c00}.sb{font-weight:bold}.hide{display:none}.mandatory{color:#c00}"
            + ".tc-flag-w:after{content:'\\2691';color:#c00}.tc-flag-i:after{content:'\\2691';color:#f90}.tc-fr-due:after{content:'\\25F7';color:#c00}"
            + ".fl{float:left}.icon-sm,.tc-flag-w,.tc-flag-i,.tc-fr-due{display:inline-block;width:14px}"
            + "form.filters{margin-bottom:12px}form.filters label{margin-right:12px}";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        XSSEncoder enc = XSSEncoder.getInstance();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The chosen view is read from the attribute the action set, not from the request
        // parameter; the same value later drives the query and the table's state.
        String viewName = (String) request.getAttribute("viewName");
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>").append(enc.encodeHTML(request.getAttribute("tabName")))
            .append("</title><style>").append(STYLE).append("</style></head><body>");
        html.append("<h1>").append(enc.encodeHTML(request.getAttribute("tabName"))).append("</h1>");

        // The form submits by GET back to the action, which sets the attributes this page reads
        // again for the newly chosen view or technician.
        html.append("<form class='filters' method='get' action='/WOListView.do'>");
        String loginName = request.getParameter("login_name");
        // login_name is carried into the form only when the request had it, so a resubmission
        // keeps it.
        if (loginName != null) {
            html.append("<input type='hidden' name='login_name' value='").append(enc.encodeHTMLAttribute(loginName)).append("'>");
        }
        html.append("<input type='hidden' name='requestViewChanged' value='true'>");
        // Each picker writes nothing when its map is missing or empty, so a page without global
        // views shows only the personal picker.
        appendViewPicker(html, "viewName", (Map) request.getAttribute("defaultViews"), viewName);
        appendViewPicker(html, "globalViewName", (Map) request.getAttribute("defaultGlobalViews"), (String) request.getAttribute("globalViewName"));
        String technician = request.getParameter("technician");
        Map technicians = (Map) request.getAttribute("technicianArrayList");
        // Option value 0 stands for no technician; appendTable ignores "0" as well as a missing or
        // empty parameter.
        html.append("<label>").append(enc.encodeHTML(bnd.getString("sdp.common.technician"))).append(" <select name='technician'><option value='0'>-</option>");
        if (technicians != null) {
            for (Object entryObj : technicians.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                // Keys are turned into strings before comparing with the parameter, so a numeric
                // key 42 matches the parameter "42" and that option is marked selected.
                String id = String.valueOf(entry.getKey());
                html.append("<option value='").append(enc.encodeHTMLAttribute(id)).append("'")
                    .append(id.equals(technician) ? " selected" : "").append(">")
                    .append(enc.encodeHTML(entry.getValue())).append("</option>");
            }
        }
        // The Go button is rendered only when scripts are off; the view selects submit through
        // their onchange handler.
        html.append("</select></label><noscript><input type='submit' value='Go'></noscript></form>");

        html.append("<h2>").append(enc.encodeHTML(request.getAttribute("viewHeader"))).append("</h2>");
        // The table is built before anything is written, so a failure here can still be turned
        // into a servlet error instead of a half-sent page.
        try {
            appendTable(html, request, viewName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The requests of view " + viewName + " could not be listed", e);
            // Every failure, including a non-numeric technician parameter, reaches the container
            // as a ServletException after being logged with the view name.
            throw new ServletException(e);
        }
        html.append("</body></html>");
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(html);
    }

    /**
     * A select of the views (key: view name, value: label); keys starting with GROUPOPT are
     * headings that group the views after them.
     */
    private void appendViewPicker(StringBuilder html, String name, Map views, String selected) {
        // No select at all is written for a missing or empty map.
        if (views == null || views.isEmpty()) {
            return;
        }
        XSSEncoder enc = XSSEncoder.getInstance();
        html.append("<label><select name='").append(name).append("' onchange='this.form.submit()'>");
        // Tracks whether an optgroup is open, so each GROUPOPT heading closes the previous group
        // and the last group is closed after the loop. Keys GROUPOPT1, a, b, GROUPOPT2, c give a
        // and b in the first group and c in the second; views before the first heading sit outside
        // any group. Grouping therefore depends on the map's iteration order.
        boolean inGroup = false;
        for (Object entryObj : views.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            String key = String.valueOf(entry.getKey());
            if (key.startsWith("GROUPOPT")) {
                html.append(inGroup ? "</optgroup>" : "").append("<optgroup label='").append(enc.encodeHTMLAttribute(String.valueOf(entry.getValue()))).append("'>");
                inGroup = true;
                continue;
            }
            // An option is selected only when its key equals the selected name; a null selection
            // leaves none selected.
            html.append("<option value='").append(enc.encodeHTMLAttribute(key)).append("'").append(key.equals(selected) ? " selected" : "")
                .append(">").append(enc.encodeHTML(entry.getValue())).append("</option>");
        }
        html.append(inGroup ? "</optgroup>" : "").append("</select></label>");
    }

    /**
     * The view's query: the requests with the columns above, in the criteria of the view,
     * newest first.
     */
    private SelectQuery getViewQuery(String viewName) throws Exception {
        // WorkOrder is the base table. The inner join to WorkOrderStates drops requests without a
        // state row. The other joins are left joins, so a request with no status, priority,
        // category, requester, owner or queue still lists, with nulls in those columns.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
        // AaaUser is joined twice under the aliases requester and technician; COLUMNS refers to
        // those aliases to read the requester's and the owner's FIRST_NAME.
        query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, "WorkOrder", "requester", Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, "WorkOrderStates", "technician", Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder_Queue", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.LEFT_JOIN));
        // Select columns are added in COLUMNS order under the alias in column[0]. appendTable
        // relies on this: model column c is COLUMNS[c], and findColumn("WOID") finds the id column
        // by its alias.
        for (String[] column : COLUMNS) {
            query.addSelectColumn(new Column(column[1], column[2], column[0]));
        }
        // Without a view name the query has no criteria and lists every request.
        if (viewName != null) {
            // forMetrix true: a join the view's criteria needs goes into this query
            Criteria criteria = WorkOrderAPIUtil.getInstance().getCriteriaForDefaultView(query, viewName, ServiceDeskUtil.getInstance().getUserId(), true);
            query.setCriteria(criteria);
        }
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
        return query;
    }

    /**
     * The table view: the transformer says which columns it shows and renders their headers,
     * then every cell; the page writes what it rendered (VALUE, CSSCLASS, LINK, LINK_ATTR).
     */
    private void appendTable(StringBuilder html, HttpServletRequest request, String viewName) throws Exception {
        SelectQuery query = getViewQuery(viewName);
        String technician = request.getParameter("technician");
        // The owner filter applies only for a non-empty value other than "0"; a non-numeric value
        // makes Long.valueOf throw, which service turns into a ServletException.
        if (technician != null && !technician.isEmpty() && !"0".equals(technician)) {
            Criteria owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), Long.valueOf(technician), QueryConstants.EQUAL);
            // The owner condition is ANDed onto the view's criteria, or stands alone when the view
            // has none. View criteria C and technician 42 give C AND OWNERID = 42.
            query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(owner) : owner);
        }
        CVTableModelImpl model = new CVTableModelImpl(query);
        ViewContext viewContext = new ViewContext(MDHSettings.getInstance().getPortalViewName("RequestsView"), request, new TableViewModel(model));
        // The view name is passed to the transformer through the view context's state.
        viewContext.setStateParameter("viewName", viewName);
        DefaultTransformerContext context = new DefaultTransformerContext(viewContext);
        WorkOrderColumnTransformer transformer = new WorkOrderColumnTransformer();

        // Holds the COLUMNS indexes whose header was rendered, so every body row renders exactly
        // the same columns in the same order.
        List<Integer> shown = new ArrayList<Integer>();
        html.append("<table class='list' id='RequestsView'><thead><tr>");
        for (int c = 0; c < COLUMNS.length; c++) {
            // Columns without a header key are only data for the transformer and get no header or
            // cell.
            if (COLUMNS[c][3] == null) {
                continue;
            }
            // Row -1 marks the header; the transformer can still refuse the column, and then it is
            // left out of the table.
            context.setCell(-1, c);
            if (!transformer.canRenderColumn(context)) {
                continue;
            }
            context.setDisplayName(COLUMNS[c][3]);
            transformer.renderHeader(context);
            shown.add(c);
            // The header text is the VALUE that renderHeader left in the context.
            html.append("<th>").append(valueOf(context.getRenderedAttributes())).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        // Looked up once by alias so each row can build the fallback title link.
        int woidIndex = model.findColumn("WOID");
        for (int r = 0; r < model.getRowCount(); r++) {
            html.append("<tr>");
            for (int c : shown) {
                context.setCell(r, c);
                transformer.renderCell(context);
                // The context is reused for every cell, so its attributes are read right after
                // renderCell, before the next cell overwrites them.
                HashMap attributes = context.getRenderedAttributes();
                Object cssClass = attributes.get("CSSCLASS");
                html.append("<td").append(cssClass != null ? " class='" + cssClass + "'" : "").append(">");
                Object link = attributes.get("LINK");
                // A Title cell without a transformer link still links to the request's page. WOID
                // 105 gives /WorkOrder.do?woMode=viewWO&woID=105.
                if (link == null && "Title".equals(COLUMNS[c][0])) {
                    link = REQUEST_PAGE + model.getValueAt(r, woidIndex);
                }
                if (link != null) {
                    // LINK_ATTR, when present, is written into the anchor tag as it comes.
                    Object linkAttr = attributes.get("LINK_ATTR");
                    html.append("<a href='").append(link).append("' ").append(linkAttr != null ? linkAttr : "").append(">")
                        .append(valueOf(attributes)).append("</a>");
                } else {
                    html.append(valueOf(attributes));
                }
                html.append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table>");
    }

    private static String valueOf(HashMap attributes) {
        // A missing VALUE renders as an empty cell or header rather than the text "null".
        Object value = attributes.get("VALUE");
        return value == null ? "" : value.toString();
    }
}
