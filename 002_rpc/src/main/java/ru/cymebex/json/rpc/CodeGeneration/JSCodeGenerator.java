/*
 * Builds the JavaScript client for JSON RPC, starting from the jrpc-template.js resource. It adds
 * the classes named by JRPCGenerationDependency, then emits one async wrapper per @JRPCMethod
 * method under JSONRPC.<SimpleName>. Last, it emits a TYPES entry for every enum met along the
 * way. Enums come from the input classes and also from method parameter and return types, so the
 * enum list fills up during the method pass and is written only after it. The whole script is
 * built in the constructor, and toString just returns it.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import ru.cymebex.json.rpc.Annotations.JRPCArgument;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCGenerationDependency;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.json.rpc.ReflectionUtils;

/**
 * JSON RPC JavaScript API generator
 */
public class JSCodeGenerator
{
    private final StringBuilder builder = new StringBuilder();
    /**
     * Enums to emit, kept free of duplicates; the constructor and generateAsyncFunction both add
     * to it.
     */
    private final List<Class<?>> enums = new ArrayList<>();

    public JSCodeGenerator(Collection<Class<?>> classes) throws IOException
    {
        // Each byte of the template becomes one char of the output.
        try(var is = getClass().getClassLoader().getResourceAsStream("json-rpc-sources/jrpc-template.js"))
        {
            assert is != null;
            while(is.available() > 0)
            {
                builder.append((char)is.read());
            }
        }
        builder.append("\r\n");

        final ArrayList<Class<?>> foundDeps = new ArrayList<>();
        //TODO: Сделать рекурсивный поиск классов по зависимостям
        for (Class<?> aClass : classes)
        {
            if (aClass.isAnnotationPresent(JRPCGenerationDependency.class))
            {
                JRPCGenerationDependency annotation = aClass.getAnnotation(JRPCGenerationDependency.class);
                // Only direct dependencies of the input classes are followed, and each one is
                // added only once.
                for(Class dep : annotation.value())
                    if(!foundDeps.contains(dep) && !classes.contains(dep))
                        foundDeps.add(dep);
            }
        }
        // The dependencies are added to the caller's collection itself, so that collection must be
        // modifiable.
        classes.addAll(foundDeps);

        for(Class<?> cls : classes)
        {
            if(cls.isEnum())
            {
                enums.add(cls);
                continue;
            }

            String cn = cls.getSimpleName();

            boolean init = false;
            for(Method method : cls.getMethods())
            {
                JRPCMethod meta = method.getAnnotation(JRPCMethod.class);
                if(meta != null)
                {
                    // The namespace object is written once, and only for classes with at least one
                    // annotated method, so other non-enum classes emit nothing.
                    if(!init)
                    {
                        init = true;
                        builder.append("JSONRPC.").append(cn).append(" = {};\r\n");
                    }
                    var function = generateAsyncFunction(method);
                    builder.append("\r\nJSONRPC.").append(cn).append('.').append(method.getName()).
                            append('=').append(function).append(";\r\n");
                }
            }
        }

        for(Class<?> anEnum : enums)
        {
            builder.append("\r\n").append(generateEnum(anEnum));
        }
    }

    @Override
    public String toString()
    {
        return builder.toString();
    }

    /**
     * Maps each constant to its own name; for example, enum Color {RED, GREEN} yields
     * TYPES.Color={"RED":"RED", \r\n"GREEN":"GREEN"};.
     */
    private StringBuilder generateEnum(Class<?> cls)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TYPES.").append(cls.getSimpleName()).append("={");
        StringJoiner joiner = new StringJoiner(", \r\n");
        for(var value : getEnumValues(cls))
        {
            var name = ((Enum<?>) value).name();
            joiner.add("\"" + name + "\":\"" + name + "\"");
        }
        sb.append(joiner).append("};");
        return sb;
    }

    /**
     * Calls the enum's static values() by reflection and rethrows any failure unchecked.
     */
    private <T extends Enum<?>> List<T> getEnumValues(Class<?> aCls)
    {
        try
        {
            var method = aCls.getMethod("values");
            T[] result = (T[])method.invoke(null);
            return Arrays.asList(result);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private StringBuilder generateAsyncFunction(Method method)
    {
        // Only the declared parameter and return classes are checked, so an enum used only as a
        // collection or map element type is not picked up here.
        for(var parameterType : method.getParameterTypes())
        {
            if(parameterType.isEnum() && !enums.contains(parameterType))
                enums.add(parameterType);
        }
        var returnType = method.getReturnType();
        if(returnType.isEnum() && !enums.contains(returnType))
            enums.add(returnType);

        StringBuilder sb = new StringBuilder();
        sb.append("async function(");
        StringJoiner sj = new StringJoiner(", ");
        // Context parameters are dropped, and any other parameter without JRPCArgument aborts
        // generation.
        var parameterNames = Arrays.stream(method.getParameters()).filter(parameter ->!parameter.isAnnotationPresent(JRPCContext.class)).map(parameter ->
        {
            var annotation = ReflectionUtils.getParameterAnnotation(parameter);
            if(annotation instanceof JRPCArgument argument)
                return argument.name();
            throw new RuntimeException("There is an argument in JRPC method " + method.getName() + " without argument annotations");
        }).toList();
        for(var parameter : parameterNames)
        {
            sj.add(parameter);
        }
        sb.append(sj).append("){\r\n");
        sb.append("\treturn await JSONRPC.__invoke(\"").append(method.getDeclaringClass().getName()).append("::").append(method.getName()).append("\"");
        sb.append(", {");
        sj = new StringJoiner(", ");
        for(var parameter : parameterNames)
        {
            sj.add("\"" + parameter + "\":" + parameter);
        }
        sb.append(sj);
        sb.append("});\r\n}");
        return sb;
    }
}
