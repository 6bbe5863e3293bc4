/*
 * Marks a public method as callable over JSON RPC and says how its return value is serialized:
 * Plain uses serializer[0] alone, Collection uses type[0] and serializer[0], and Map uses indices
 * 0 and 1 of both.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.cymebex.json.DefaultPropertySerializer;
import ru.cymebex.json.JSONSerializer;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JRPCMethod
{
    DataType dataType() default DataType.Plain;

    Class<?>[] type() default Void.class;

    Class<? extends JSONSerializer<?>>[] serializer() default DefaultPropertySerializer.class;
}
