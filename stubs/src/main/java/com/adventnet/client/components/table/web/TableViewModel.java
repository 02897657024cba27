// Stand-in for the client framework's model of a table view.
package com.adventnet.client.components.table.web;

import com.adventnet.model.table.CVTableModelImpl;

/**
 * The data behind a table view: its table model.
 */
public class TableViewModel
{
    private final CVTableModelImpl tableModel;

    public TableViewModel(CVTableModelImpl tableModel)
    {
        this.tableModel = tableModel;
    }

    public CVTableModelImpl getTableModel()
    {
        return tableModel;
    }
}
