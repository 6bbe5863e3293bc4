/*
 * Starts JSONRPCServlet in Jetty through ExampleServer on a free port and sends JSON-RPC 2.0
 * requests with the JDK HTTP client. It checks results for a static and an instance method, the
 * served JavaScript client, and the HTTP status each kind of failure gets. A request handler added
 * before start throws SecurityException when the X-Deny header is present. An error listener added
 * after start records the simple class name of each failure.
 */
package ru.cymebex.json.rpc.Servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cymebex.json.rpc.example.ExampleServer;
import ru.cymebex.json.rpc.example.ExampleService;
import ru.cymebex.utils.logging.SystemLogger;

class JSONRPCServletTest
{
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Listeners run on server threads, so the list must accept writes from them while the test
     * thread reads it.
     */
    private static final List<String> errors = new CopyOnWriteArrayList<>();
    private static Server server;

    @BeforeAll
    static void start() throws Exception
    {
        SystemLogger.initializeLogging(Level.INFO, null);
        var servlet = new JSONRPCServlet();
        // Throwing here turns the call into a 403 response even though sum with an empty list
        // would succeed.
        servlet.addRequestHandler((request, response, call) ->
        {
            if (request.getHeader("X-Deny") != null)
                throw new SecurityException("Denied " + call.getMethod().getName());
        });
        // Port 0 lets the system pick a free port, and server.getURI() reports the one in use.
        server = ExampleServer.start(0, servlet);
        servlet.getErrorHandler().subscribe(info -> errors.add(info.getError().getClass().getSimpleName()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    private static HttpResponse<String> post(String body, String... headers) throws Exception
    {
        var request = HttpRequest.newBuilder(server.getURI().resolve("/jsonrpc/rpc")).POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0)
            request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String call(String method, String params)
    {
        // Methods are addressed as the fully qualified class name, two colons and the method name.
        // Params are passed by name, and id 7 is expected to come back in the response.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + ExampleService.class.getName() + "::" + method + "\",\"params\":" + params + ",\"id\":7}";
    }

    @Test
    void callsStaticAndInstanceMethods() throws Exception
    {
        var sum = new JSONObject(post(call("sum", "{\"values\":[1,2,3]}")).body());
        assertEquals(6, sum.getInt("result"));
        assertEquals(7, sum.getInt("id"));
        // The customer gets the instance's shop name appended, and items is the sum of the map's
        // values, 2 + 3 = 5.
        var order = new JSONObject(post(call("order", "{\"customer\":\"ann\",\"shape\":\"SQUARE\",\"items\":{\"a\":2,\"b\":3}}")).body()).getJSONObject("result");
        assertEquals("ann@example", order.getString("customer"));
        assertEquals("SQUARE", order.getString("shape"));
        assertEquals(5, order.getInt("items"));
    }

    @Test
    void servesGeneratedClient() throws Exception
    {
        var response = client.send(HttpRequest.newBuilder(server.getURI().resolve("/jsonrpc/rpc-api.js")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().startsWith("/* JSON-RPC client"));
        assertTrue(response.body().contains("JSONRPC.ExampleService.order=async function(customer, shape, items){"));
        assertTrue(response.body().contains("TYPES.Shape={\"CIRCLE\":\"CIRCLE\""));
    }

    @Test
    void errorsAnswerWithTheirStatusAndReachTheListener() throws Exception
    {
        errors.clear();
        // An unknown method gives 404, a request without a method 400, a refused call 403, and sum
        // without its values argument 500.
        assertEquals(404, post(call("missing", "{}")).statusCode());
        assertEquals(400, post("{\"params\":{},\"id\":1}").statusCode());
        assertEquals(403, post(call("sum", "{\"values\":[]}"), "X-Deny", "yes").statusCode());
        assertEquals(500, post(call("sum", "{}")).statusCode());
        // Listeners run after the response is sent.
        for (int i = 0; errors.size() < 4 && i < 50; i++)
            Thread.sleep(100);
        assertEquals(List.of("NoSuchMethodException", "BadRequestException", "SecurityException", "JSONException"), errors);
    }
}
