/*
 * Marks a parameter that receives the per-call CallContext instead of a request value; it is left
 * out of the generated JS signature.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface JRPCContext
{
}
