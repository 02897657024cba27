/*
 * An id and name pair for filling pick lists; both are kept as text and set only by the
 * constructor.
 */
package com.adventnet.servicedesk.helpdesk;

/**
 * One id and name pair of a pick list.
 */
public class CommonListForm {

    private String id;

    private String name;

    public CommonListForm(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
