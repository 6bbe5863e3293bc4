/*
 * Lists extra classes, such as enums, that the JS generator adds to its input along with this
 * class; only one level of these is followed.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JRPCGenerationDependency
{
    Class[] value() default {};
}
