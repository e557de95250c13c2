/*
 * Resolves the employee for the current request's user by querying hsbs_employee on the user
 * field, and reports whether one was found along with its id.
 */
package kd.swc.hspp.business.mservice.employee;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员服务：按当前用户查找hsbs_employee
 */
public class EmployeeServiceImpl implements IEmployeeService {

    @Override
    public Tuple<Boolean, Long> getEmployeeInfo() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        // Only the id is read. A user with no employee gives item1 false and item2 null.
        DynamicObject employee = helper.queryOne("id",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        if (employee == null) {
            return new Tuple<>(Boolean.FALSE, null);
        }
        return new Tuple<>(Boolean.TRUE, employee.getLong("id"));
    }
}
