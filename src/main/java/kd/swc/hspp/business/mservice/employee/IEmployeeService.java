/*
 * Lookup contract for the current user's employee. getInstance builds a new EmployeeServiceImpl on
 * every call.
 */
package kd.swc.hspp.business.mservice.employee;

import kd.bos.dataentity.Tuple;

/**
 * 人员服务
 */
public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new EmployeeServiceImpl();
    }

    /**
     * 当前用户对应的人员
     *
     * @return item1 是否找到人员，item2 人员id（未找到为null）
     */
    Tuple<Boolean, Long> getEmployeeInfo();
}
