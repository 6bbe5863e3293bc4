/*
 * Marks an RPC method parameter that is filled from the request params. The name is both the JSON
 * key and the generated JS parameter name. The type and serializer arrays are read by position
 * according to dataType.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.cymebex.json.DefaultPropertySerializer;
import ru.cymebex.json.JSONSerializer;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface JRPCArgument
{
    DataType dataType() default DataType.Plain;

    String name();

    Class<?>[] type() default Void.class;

    Class<? extends JSONSerializer<?>>[] serializer() default DefaultPropertySerializer.class;
}
