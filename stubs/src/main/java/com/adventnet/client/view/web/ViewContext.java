// Stand-in for the client framework's context of one view being shown.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.components.table.web.TableViewModel;

/**
 * One view shown for one request: the view's name (also its toString), the request, the view's
 * model and the state parameters the page sets for it (such as "viewName" for the list filter).
 */
public class ViewContext
{
    private final String viewName;
    private final HttpServletRequest request;
    private final TableViewModel viewModel;
    private final Map<String, Object> stateParameters = new HashMap<String, Object>();

    public ViewContext(String viewName, HttpServletRequest request, TableViewModel viewModel)
    {
        this.viewName = viewName;
        this.request = request;
        this.viewModel = viewModel;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Object getViewModel()
    {
        return viewModel;
    }

    public Object getStateParameter(String name)
    {
        return stateParameters.get(name);
    }

    public void setStateParameter(String name, Object value)
    {
        stateParameters.put(name, value);
    }

    @Override
    public String toString()
    {
        return viewName;
    }
}
