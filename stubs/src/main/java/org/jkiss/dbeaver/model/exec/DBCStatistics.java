// Stand-in for the host's execution statistics.
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private long statementsCount;
    private long rowsFetched;
    private String queryText;

    public void addStatementsCount() {
        statementsCount++;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }
}
