/*
 * Finds which RPC annotation a parameter carries, checking JRPCContext before JRPCArgument, so a
 * parameter with both counts as context; null means it has neither. The class only holds static
 * helpers and cannot be instantiated.
 */
package ru.cymebex.json.rpc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.List;

import ru.cymebex.json.rpc.Annotations.JRPCArgument;
import ru.cymebex.json.rpc.Annotations.JRPCContext;

public class ReflectionUtils
{
    private final static List<Class<? extends Annotation>> annotations = List.of(JRPCContext.class, JRPCArgument.class);

    public static Annotation getParameterAnnotation(Parameter parameter)
    {
        for (var annotation : annotations)
        {
            if (parameter.isAnnotationPresent(annotation))
                return parameter.getAnnotation(annotation);
        }
        return null;
    }

    private ReflectionUtils()
    {
        throw new IllegalStateException();
    }
}
