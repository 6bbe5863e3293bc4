/*
 * Immutable bundle passed to each RequestHandler before the method runs. params is the same
 * JSONObject later used to build the arguments, so a handler that edits it changes what the method
 * receives.
 */
package ru.cymebex.json.rpc.Servlet;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class MethodCall
{
    public CallContext getContext()
    {
        return context;
    }

    public Class<?> getTargetClass()
    {
        return targetClass;
    }

    public Method getMethod()
    {
        return method;
    }

    public JSONObject getParams()
    {
        return params;
    }

    public MethodCall(Class<?> targetClass, Method method, JSONObject params, CallContext context)
    {
        this.targetClass = targetClass;
        this.method = method;
        this.params = params;
        this.context = context;
    }

    private final Class<?> targetClass;
    private final Method method;
    private final JSONObject params;
    private final CallContext context;
}
