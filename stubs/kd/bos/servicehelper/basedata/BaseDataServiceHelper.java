/*
 * Host platform stand-in: which base data records an org may use: those it created and those
 * created by no org in particular.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Object orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }
}
