// Helper of the stand-ins for the Google Play services host: builds an object of one of its client or
// delegate interfaces whose calls go to a handler; a call the handler does not take (null) throws, so
// a member the app starts to use without a stand-in shows at once.
package com.priralor.returnapp.standins;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

final class StandIn {
    interface Calls {
        Object call(Method method, Object[] args) throws Exception;
    }

    private StandIn() {}

    static <T> T of(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "stand-in " + type.getName();
                }
            }
            Object result = calls.call(method, args);
            if (result == null) throw new UnsupportedOperationException(type.getName() + "." + method.getName() + " has no stand-in");
            return result;
        }));
    }

    static boolean is(Method method, String name, Class<?>... parameterTypes) {
        return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameterTypes);
    }
}
