/*
 * Host platform stand-in: the rows of a query read one after another, with groupBy/sum/finish.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.host.Query;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;

    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** A grouping being built: the summed fields are added, finish gives the grouped rows. */
    public static class GroupbyDataSet {

        private final List<Map<String, Object>> rows;
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
            this.rows = rows;
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            return new DataSet(Query.groupSum(rows, fields, sums));
        }
    }
}
