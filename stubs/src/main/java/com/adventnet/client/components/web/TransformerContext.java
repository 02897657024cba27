// Stand-in for the client framework's context handed to a column transformer.
package com.adventnet.client.components.web;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Where a transformer is in a table view: the view, the current column (its name is the
 * property name) and the current row (-1 while the header is rendered), the column's display
 * name, and the attributes the transformer renders (VALUE, LINK_ATTR, CSSCLASS...).
 */
public class TransformerContext
{
    protected final ViewContext viewContext;
    protected int rowIndex = -1;
    protected int columnIndex = -1;
    protected String displayName;
    protected HashMap renderedAttributes = new HashMap();

    protected TransformerContext(ViewContext viewContext)
    {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext()
    {
        return viewContext;
    }

    public HttpServletRequest getRequest()
    {
        return viewContext.getRequest();
    }

    protected CVTableModelImpl getTableModel()
    {
        return ((TableViewModel) viewContext.getViewModel()).getTableModel();
    }

    /**
     * The name of the current column.
     */
    public String getPropertyName()
    {
        return columnIndex >= 0 ? getTableModel().getColumnName(columnIndex) : null;
    }

    /**
     * The value of the current column in the current row.
     */
    public Object getPropertyValue()
    {
        return rowIndex >= 0 && columnIndex >= 0 ? getTableModel().getValueAt(rowIndex, columnIndex) : null;
    }

    /**
     * The value of the named column in the current row, or null when the view has no such column.
     */
    public Object getAssociatedPropertyValue(String columnName)
    {
        int index = getTableModel().findColumn(columnName);
        return rowIndex >= 0 && index >= 0 ? getTableModel().getValueAt(rowIndex, index) : null;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public HashMap getRenderedAttributes()
    {
        return renderedAttributes;
    }

    /**
     * The configuration of the current column: an ACColumnConfiguration row with COLUMNALIAS
     * (the column name) and DISPLAYNAME.
     */
    public Row getColumnConfigRow()
    {
        Row row = new Row("ACColumnConfiguration");
        row.set("COLUMNALIAS", getPropertyName());
        row.set("DISPLAYNAME", displayName);
        return row;
    }

    public DataObject getColumnConfiguration() throws DataAccessException
    {
        DataObject columnConfiguration = new WritableDataObject();
        columnConfiguration.addRow(getColumnConfigRow());
        return columnConfiguration;
    }
}
