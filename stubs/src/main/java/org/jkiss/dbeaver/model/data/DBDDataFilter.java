// Stand-in for the host's data grid filter: the filter box's where text and order text.
package org.jkiss.dbeaver.model.data;

import org.jkiss.utils.CommonUtils;

public class DBDDataFilter {
    private String where;
    private String order;

    public DBDDataFilter(String where, String order) {
        this.where = where;
        this.order = order;
    }

    public String getWhere() {
        return where;
    }

    public String getOrder() {
        return order;
    }

    public boolean hasConditions() {
        return CommonUtils.isNotEmpty(where);
    }

    public boolean hasOrdering() {
        return CommonUtils.isNotEmpty(order);
    }
}
