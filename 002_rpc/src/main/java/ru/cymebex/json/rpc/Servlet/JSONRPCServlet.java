/*
 * Serves JSON RPC calls and the generated JS client, routing by URI suffix. A call body names
 * "Class::method" plus params and an id. The class is found among target instances and registered
 * classes, and the first public @JRPCMethod method of that name is chosen. Each RequestHandler
 * then sees the call, arguments are deserialized, the method runs, and its result becomes a JSON
 * RPC 2.0 reply. Registered classes, handlers and the cached JS are static and shared across
 * instances; target instances and the error event belong to each instance.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.java.utils.events.ConcurrentEventHandler;
import ru.cymebex.java.utils.events.EventHandler;
import ru.cymebex.json.DefaultPropertySerializer;
import ru.cymebex.json.JSONSerializable;
import ru.cymebex.json.JSONUtility;
import ru.cymebex.json.rpc.Annotations.JRPCArgument;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.json.rpc.CodeGeneration.JSCodeGenerator;
import ru.cymebex.json.rpc.ReflectionUtils;

/**
 * JSON RPC Servlet.
 */
public final class JSONRPCServlet extends HttpServlet
{
    public static final String CONTEXT_PATH = "/jsonrpc/*";
    /**
     * Stays null until generateJRPCApiFile runs; while it is null, requests for the JS get status
     * 425.
     */
    private final static AtomicReference<String> cachedSource = new AtomicReference<>(null);
    /**
     * Iterating a synchronized set needs a lock on the set, which findRegisteredClass takes.
     */
    private final static Set<Class<?>> annotatedClasses = Collections.synchronizedSet(new HashSet<>());
    private final static Queue<RequestHandler> handlers = new ConcurrentLinkedQueue<>();
    /**
     * Instances used to call non-static methods; a key here also makes its class callable without
     * addAnnotatedClass.
     */
    private final Map<Class<?>, Object> rpcTargets = new ConcurrentHashMap<>();
    private final EventHandler<RequestErrorInfo> errorHandler = new ConcurrentEventHandler<>();

    public EventHandler<RequestErrorInfo> getErrorHandler()
    {
        return errorHandler;
    }

    /**
     * Works once per JVM because cachedSource is static, so a second call on any instance throws.
     * The generator adds dependency classes to annotatedClasses itself, which makes them callable
     * too.
     */
    public synchronized void generateJRPCApiFile()
    {
        if(cachedSource.get() != null)
            throw new IllegalStateException("Generated already");
        try
        {
            JSCodeGenerator generator = new JSCodeGenerator(annotatedClasses);
            cachedSource.set(generator.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A class added after generateJRPCApiFile can still be called but does not appear in the
     * served JS.
     */
    public void addAnnotatedClass(final Class<?> cls)
    {
        annotatedClasses.add(cls);
    }
    public void addRequestHandler(final RequestHandler handler)
    {
        handlers.add(handler);
    }

    /**
     * A later call for the same class replaces the earlier instance.
     */
    public <T> void addTargetInstance(final Class<T> targetClass, final T instance)
    {
        rpcTargets.put(targetClass, instance);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handleRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handleRequest(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handleRequest(req, resp);
    }

    /**
     * Only the end of the URI matters, and GET, POST and PUT are treated alike. For example,
     * /app/jsonrpc/rpc runs a call and /app/jsonrpc/rpc-api.js returns the script.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String uri = request.getRequestURI();
        if(uri.endsWith("/rpc"))
            handleJRPCRequest(request, response);
        else if(uri.endsWith("/rpc-api.js"))
            handleJSResource(request, response);
        else
            response.setStatus(404);
    }

    private void handleJSResource(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if(cachedSource.get() == null)
            response.setStatus(425); //Too early!
        else
        {
            response.setStatus(200);
            response.setContentType("text/javascript");
            try(var writer = response.getWriter())
            {
                writer.write(cachedSource.get());
            }
        }
    }

    /**
     * The JSON RPC error code is also the HTTP status. For example, an unknown class gives status
     * 404 and {"jsonrpc":"2.0","id":7,"error":{"code":404,"message":"com.x.Foo"}}.
     */
    private void setErrorResponse(final int code, int id, String message,
                                  HttpServletResponse response) throws IOException
    {
        JSONObject data = new JSONObject();
        data.put("jsonrpc", "2.0");
        data.put("id", id);
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        data.put("error", error);

        response.setContentType("application/json; charset=utf-8");
        response.setStatus(code);

        try(var writer = response.getWriter())
        {
            writer.print(data);
        }
    }

    private void setResponse(final int id, Object result, HttpServletResponse response) throws IOException
    {
        JSONObject data = new JSONObject();
        data.put("jsonrpc", "2.0");
        data.put("id", id);
        // A null result leaves out the "result" key. An object whose class has JSONSerializable is
        // converted with serializeStructure; any other value goes into the reply as is.
        if (result != null)
        {
            if (result.getClass().isAnnotationPresent(JSONSerializable.class))
            {
                data.put("result", JSONUtility.serializeStructure(result));
            }
            else
            {
                data.put("result", result);
            }
        }

        response.setContentType("application/json; charset=utf-8");
        response.setStatus(200);
        try(var writer = response.getWriter())
        {
            writer.print(data);
        }
    }

    /**
     * Target instances are checked before registered classes. The exception message is the bare
     * class name, which becomes the 404 message.
     */
    private Class<?> findRegisteredClass(String name) throws ClassNotFoundException
    {
        for (var cls : rpcTargets.keySet())
        {
            if (cls.getName().equals(name))
                return cls;
        }
        synchronized (annotatedClasses)
        {
            for (var cls : annotatedClasses)
            {
                if (cls.getName().equals(name))
                    return cls;
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * Matching is by name only, over public methods including inherited ones; with overloads, the
     * first annotated one returned by getMethods is used.
     */
    private Method getMethodBySignature(Class<?> cls, String name) throws NoSuchMethodException
    {
        var publicMethods = cls.getMethods();
        for (var method : publicMethods)
        {
            if (method.getName().equals(name) && method.isAnnotationPresent(JRPCMethod.class))
            {
                return method;
            }
        }
        throw new NoSuchMethodException("There is no method " + cls.getName() + "::" + name);
    }

    /**
     * Builds the argument array from the parameter annotations, calls the method statically or on
     * the registered instance, and serializes the result as the JRPCMethod metadata says. A
     * missing instance is the only case turned into BadRequestException here; other failures
     * propagate.
     */
    private Object invokeMethod(
            Class<?> cls,
            Method method, JRPCMethod meta,
            int requestId,
            JSONObject params,
            CallContext context
    ) throws BadRequestException, InvocationTargetException, IllegalAccessException
    {
        boolean isStatic = Modifier.isStatic(method.getModifiers());

        Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];

        var defaultSerializer = new DefaultPropertySerializer();
        for(int i = 0; i < parameters.length; i++)
        {
            var parameter = parameters[i];
            var annotation = ReflectionUtils.getParameterAnnotation(parameter);
            // Every parameter must carry JRPCContext or JRPCArgument; otherwise the call ends as a
            // 500.
            if(annotation == null)
                throw new RuntimeException("Argument annotation not found in method " + cls.getName() + "::" + method.getName());
            if(annotation instanceof JRPCContext)
                arguments[i] = context;
            else if(annotation instanceof JRPCArgument argument)
            {
                // JSONObject.get throws JSONException for a missing key, so an absent argument
                // also ends as a 500.
                var serializedValue = params.get(argument.name());
                switch (argument.dataType())
                {
                    case Plain:
                        // Void.class, the annotation default, means the declared type is used; for
                        // example, name="n" on an int parameter deserializes params.n as an int.
                        Class<?> cType = argument.type()[0].equals(Void.class) ? parameter.getType() : argument.type()[0];
                        arguments[i] = defaultSerializer.deserialize(serializedValue, cType);
                        break;
                    case Collection:
                        // The value must be a JSON array, and type[0] should name the element
                        // class; a failed cast ends as a 500.
                        arguments[i] = JSONUtility.deserializeCollection((JSONArray)serializedValue, argument.type()[0],
                                (Class) argument.serializer()[0]);
                        break;
                    case Map:
                        // Map reads two entries from both type and serializer, for keys and
                        // values; a shorter array throws and ends as a 500.
                        arguments[i] = JSONUtility.deserializeMap(
                                (JSONObject)serializedValue,
                                argument.type()[0],
                                argument.type()[1],
                                (Class) argument.serializer()[0],
                                (Class) argument.serializer()[1]);
                        break;
                }
            }
        }

        Object result = null;
        if(isStatic)
            result = method.invoke(null, arguments);
        else
        {
            // A non-static method needs an instance registered under exactly this class object.
            if (!rpcTargets.containsKey(cls))
            {
                throw new BadRequestException(requestId, "The method was found, but there is no " + cls.getSimpleName() + " instance to call the method.");
            }

            Object instance = rpcTargets.get(cls);
            result = method.invoke(instance, arguments);
        }

        // For Plain, a new serializer is created from serializer[0] on each call, and type is not
        // consulted.
        switch (meta.dataType())
        {
            case Plain:
                var serializer = JSONUtility.instantiateSerializer((Class) meta.serializer()[0]);
                return serializer.serialize(result);
            case Collection:
                return JSONUtility.serializeCollection((Collection) result, meta.type()[0],
                        (Class) meta.serializer()[0]);
            case Map:
                return JSONUtility.serializeMap((Map) result,
                        meta.type()[0],
                        meta.type()[1],
                        (Class) meta.serializer()[0],
                        (Class) meta.serializer()[1]
                );
        }
        return null;
    }

    private void handleJRPCRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            // A session is created if there is none, before the body is read, so even a malformed
            // call gets one.
            final var session = request.getSession(true);
            try(ServletInputStream is = request.getInputStream())
            {
                // A body that is not a JSON object throws JSONException, which is answered as a
                // 500 with id -1.
                final var requestData = new JSONObject(new JSONTokener(is));
                // Missing fields give a 400 with id -1, since the id may not be known yet.
                for(var param : List.of("method", "params", "id"))
                {
                    if(!requestData.has(param))
                        throw new BadRequestException(-1, "Invalid request format. Field " + param + " is required!");
                }

                // For example, "com.x.Calc::sum" splits into two parts, while a name without "::"
                // or with two of them gives a 400 with the request's id. A non-object params or a
                // non-integer id throws and ends as a 500.
                final String[] methodName = requestData.getString("method").split(Pattern.quote("::"));
                final JSONObject params = requestData.getJSONObject("params");
                final int id = requestData.getInt("id");

                if (methodName.length != 2)
                {
                    throw new BadRequestException(id, "Invalid method name format");
                }

                try
                {
                    Class<?> foundClass = findRegisteredClass(methodName[0]);
                    Method method = getMethodBySignature(foundClass, methodName[1]);
                    var meta = method.getAnnotation(JRPCMethod.class);
                    if (meta == null)
                        throw new SecurityException("Unable to execute method " + method.getName() + ". Forbidden.");

                    // One context per call is shared by the handlers and by any JRPCContext
                    // parameter.
                    final var context = new CallContext(session, request);
                    // Handlers run before any argument is read; an exception from one stops the
                    // call before invocation.
                    for(RequestHandler handler : handlers)
                    {
                        handler.handleRequest(request, response, new MethodCall(foundClass, method, params, context));
                    }
                    // Exceptions thrown inside the target method arrive wrapped in
                    // InvocationTargetException and are answered by the generic 500 branch.
                    setResponse(id, invokeMethod(foundClass, method, meta, id, params, context), response);
                } catch (NoSuchMethodException | ClassNotFoundException nfe)
                {
                    setErrorResponse(404, id, nfe.getMessage(), response);
                    errorHandler.invoke(new RequestErrorInfo(requestData, request, nfe));
                } catch (SecurityException se)
                {
                    setErrorResponse(403, id, se.getMessage(), response);
                    errorHandler.invoke(new RequestErrorInfo(requestData, request, se));
                }
            }
            catch (BadRequestException bre)
            {
                // The error event gets null request data here, even when the body was already
                // parsed.
                setErrorResponse(400, bre.getRequestId(), bre.getMessage(), response);
                errorHandler.invoke(new RequestErrorInfo(null, request, bre));
            }
        }
        catch (Exception ioe)
        {
            // Catches everything not handled above, including JSON errors, handler exceptions and
            // failures in the invoked method, and always replies with id -1. If the error event
            // itself throws here, that exception is rethrown unchecked.
            setErrorResponse(500, -1, ioe.getMessage(), response);
            try
            {
                errorHandler.invoke(new RequestErrorInfo(null, request, ioe));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Payload of the error event; requestData is filled only for the 404 and 403 cases.
     */
    public static final class RequestErrorInfo
    {
        private final JSONObject requestData;
        private final HttpServletRequest request;
        private final Throwable error;

        public RequestErrorInfo(JSONObject requestData, HttpServletRequest request, Throwable error)
        {
            this.requestData = requestData;
            this.request = request;
            this.error = error;
        }

        public JSONObject getRequestData()
        {
            return requestData;
        }

        public HttpServletRequest getRequest()
        {
            return request;
        }

        public Throwable getError()
        {
            return error;
        }
    }

    /**
     * Carries the request id into the 400 reply; being private, it can only be thrown by this
     * servlet.
     */
    private static final class BadRequestException extends ServletException
    {
        private final int requestId;

        public BadRequestException(int id, String message)
        {
            super(message);
            this.requestId = id;
        }

        public int getRequestId()
        {
            return requestId;
        }
    }
}
