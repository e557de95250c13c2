/*
 * Stand-in for the SWC history base data helper: limits a filter to the current versions.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and("iscurrentversion", "=", Boolean.TRUE);
    }
}
