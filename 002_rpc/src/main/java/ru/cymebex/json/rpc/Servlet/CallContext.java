/*
 * Per-call holder, created for each RPC request with its session and request, and shared by every
 * RequestHandler and by JRPCContext parameters. contextData lets them pass values along; as a
 * ConcurrentHashMap, it rejects null keys and values.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallContext
{
    public HttpSession getSession()
    {
        return session;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Map<String, Object> getContextData()
    {
        return contextData;
    }

    public CallContext(HttpSession session, HttpServletRequest request)
    {
        this.session = session;
        this.request = request;
    }

    private final HttpSession session;
    private final HttpServletRequest request;
    private final Map<String, Object> contextData = new ConcurrentHashMap<>();
}
