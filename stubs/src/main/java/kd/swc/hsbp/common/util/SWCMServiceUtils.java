/*
 * Stand-in for the SWC micro-service utilities: calls to an HRMP or SWC application's service go
 * through the distributed-service dispatch.
 */
package kd.swc.hsbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("hrmp", appId, serviceName, methodName, params);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("swc", appId, serviceName, methodName, params);
    }
}
