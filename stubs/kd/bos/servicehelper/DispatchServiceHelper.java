/*
 * Host platform stand-in: calls a micro-service method of an app through the registry file: the
 * class registered for the app and service is made and its method with that name and number of
 * arguments is called.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.host.Registry;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String className = Registry.get().service(appId, serviceName);
        if (className == null) {
            throw new KDException("no micro-service registered: " + appId + "." + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDException("no method " + methodName + " with " + params.length + " arguments on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e);
        }
    }
}
