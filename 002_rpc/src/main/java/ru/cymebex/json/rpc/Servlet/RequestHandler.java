/*
 * Hook run in registration order before each RPC call; throwing SecurityException answers 403, any
 * other exception answers 500, and in both cases the method is not called.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface RequestHandler
{
    void handleRequest(final HttpServletRequest request,
                       final HttpServletResponse response,
                       final MethodCall call) throws Exception;
}
