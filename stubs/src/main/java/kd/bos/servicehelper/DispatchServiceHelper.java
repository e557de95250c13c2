/*
 * Stand-in for the host platform's distributed-service dispatch: a call to service IXxx of
 * application app in cloud c goes to the stand-in class kd.<c>.<app>.mservice.Xxx.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName.substring(1);
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service call " + className + "." + methodName + " failed", e);
        }
    }
}
