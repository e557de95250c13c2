/*
 * Stand-in for the hcdm application's adjustment-confirm bill service: a cache of the persons
 * whose salary adjustment confirmation is open; a salary-slip password reset clears the person's
 * entry.
 */
package kd.swc.hcdm.mservice;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdjConfirmBillService {

    public static final Set<String> CONFIRM_CACHE = ConcurrentHashMap.newKeySet();

    public void salarySplitResetPWDClearAdjConfirmCache(Map<String, Object> param) {
        CONFIRM_CACHE.remove(String.valueOf(param.get("hrPersonId")));
    }
}
