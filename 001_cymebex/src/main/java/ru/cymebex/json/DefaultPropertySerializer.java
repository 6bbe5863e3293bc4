/*
 * Converts single property values between Java objects and JSON-ready values, and is the default
 * serializer named by the property annotations. serialize tests the value's runtime type in a
 * fixed order, from null through files, dates, JSON values, enums, strings, classes and builtin
 * numbers, and hands any other object to JSONUtility.serializeStructure. deserialize instead tests
 * the requested target type, coercing numbers and strings into it, and sends JSON objects it
 * cannot match to JSONUtility.deserializeStructure. The shared date format is the only state,
 * guarded by its own lock.
 */
package ru.cymebex.json;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultPropertySerializer implements JSONSerializer<Object> {
    /**
     * Dates are written as UTC with milliseconds, e.g. epoch 0 becomes "1970-01-01T00:00:00.000Z".
     * The Z is a literal, so parsing never reads an offset. The format is not thread-safe, so each
     * use holds its lock.
     */
    private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    static {
        // Without this the format would use the JVM default zone and shift the written clock time;
        // the block must come after both field initializers, which run in textual order.
        format.setTimeZone(GMT);
    }

    @Override
    public Object serialize(Object source) throws SerializationException {
        if(source == null)
            return null;

        if(source instanceof File file)
            return file.getPath();

        if(source instanceof Date date)
            synchronized (format) {
                return format.format(date);
            }

        // JSON values pass through unchanged, so raw JSONArray or JSONObject fields are kept as
        // written.
        if(source instanceof JSONArray || source instanceof JSONObject)
            return source;

        if(source instanceof Enum || source instanceof String)
            return source.toString();

        if(source instanceof Class aClass)
            return aClass.getName();

        Class<?> type = source.getClass();

        // Boxed numbers, booleans, BigInteger and BigDecimal are returned as is; String was
        // already handled above.
        if(JSONUtility.isBuiltinOrPrimitive(type))
            return source;

        // Anything else must be a class annotated with @JSONSerializable, or JSONUtility throws
        // SerializationException.
        return JSONUtility.serializeStructure(source);
    }
    /**
     * Converts a boxed short, int, long, float or double into the target number type with Java's
     * narrowing or widening rules, e.g. Long 70000 to short gives 4464 and Double 3.9 to int gives
     * 3. Callers pass only sources of those five boxed types, so the zero start value is always
     * overwritten.
     */
    private <T> T castPrimitiveNumber(Object source, Class<T> target) {
        if(target.equals(Short.class) || target.equals(short.class)) {
            short value = 0;
            if(source instanceof Short short1)
                value = short1;
            else if(source instanceof Integer integer)
                value = integer.shortValue();
            else if(source instanceof Long aLong)
                value = aLong.shortValue();
            else if(source instanceof Float aFloat)
                value = aFloat.shortValue();
            else if(source instanceof Double aDouble)
                value = aDouble.shortValue();

            return (T) Short.valueOf(value);
        }
        else if(target.equals(Integer.class) || target.equals(int.class)) {
            int value = 0;
            if(source instanceof Short short1)
                value = short1;
            else if(source instanceof Integer integer)
                value = integer;
            else if(source instanceof Long aLong)
                value = aLong.intValue();
            else if(source instanceof Float aFloat)
                value = aFloat.intValue();
            else if(source instanceof Double aDouble)
                value = aDouble.intValue();

            return (T) Integer.valueOf(value);
        }
        else if(target.equals(Long.class) || target.equals(long.class)) {
            long value = 0;
            if(source instanceof Short short1)
                value = short1;
            else if(source instanceof Integer integer)
                value = integer;
            else if(source instanceof Long aLong)
                value = aLong;
            else if(source instanceof Float aFloat)
                value = aFloat.longValue();
            else if(source instanceof Double aDouble)
                value = aDouble.longValue();

            return (T) Long.valueOf(value);
        }
        else if(target.equals(Float.class) || target.equals(float.class)) {
            float value = 0;
            if(source instanceof Short short1)
                value = short1;
            else if(source instanceof Integer integer)
                value = integer;
            else if(source instanceof Long aLong)
                value = aLong;
            else if(source instanceof Float aFloat)
                value = aFloat;
            else if(source instanceof Double aDouble)
                value = aDouble.floatValue();

            return (T) Float.valueOf(value);
        }
        else if(target.equals(Double.class) || target.equals(double.class)) {
            double value = 0;
            if(source instanceof Short short1)
                value = short1;
            else if(source instanceof Integer integer)
                value = integer;
            else if(source instanceof Long aLong)
                value = aLong;
            else if(source instanceof Float aFloat)
                value = aFloat;
            else if(source instanceof Double aDouble)
                value = aDouble;
            return (T) Double.valueOf(value);
        }

        // Reached only for a target outside the five number types; every caller checks the target
        // against the number lists first.
        throw new IllegalArgumentException();
    }

    @Override
    public Object deserialize(Object source, Class<?> targetType) throws SerializationException {
        // Dates are parsed with the same UTC format serialize writes; other layouts raise
        // ParseException, wrapped in SerializationException.
        if(Date.class.isAssignableFrom(targetType)) {
            try {
                synchronized (format) {
                    return format.parse(source.toString());
                }
            } catch (ParseException e) {
                throw new SerializationException(e);
            }
        }
        else if(File.class.equals(targetType)) {
            return new File(source.toString());
        }
        else if(targetType.isEnum()) {
            return Enum.valueOf((Class) targetType, source.toString());
        }
        else if(Class.class.isAssignableFrom(targetType)) {
            try {
                // Class names resolve through this serializer's own class loader.
                return getClass().getClassLoader().loadClass(source.toString());
            } catch (ClassNotFoundException e) {
                throw new SerializationException(e);
            }
        }
        else if(JSONArray.class.equals(targetType) || JSONObject.class.equals(targetType)) {
            return source;
        }
        else if(JSONUtility.isBuiltinOrPrimitive(targetType)) {
            // Only a boxed target can match here, since a value's runtime class is never
            // primitive; an int target with an Integer value goes on to the number cast.
            if(targetType.equals(source.getClass()))
                return source;

            // Any text other than a case-insensitive "true" gives false, e.g. "yes" becomes false.
            if(targetType.equals(Boolean.class) || targetType.equals(boolean.class))
                return Boolean.valueOf(source.toString());

            if(JSONUtility.isPrimitiveNumber(targetType) && JSONUtility.isPrimitiveNumber(source.getClass()))
                return castPrimitiveNumber(source, targetType);

            // Text is parsed through Long, e.g. "42" for an Integer target becomes 42L and then
            // Integer 42; text with a decimal point throws NumberFormatException.
            if(JSONUtility.isPrimitiveInteger(targetType))
                return castPrimitiveNumber(Long.valueOf(source.toString()), targetType);

            if(JSONUtility.isPrimitiveDecimal(targetType))
                return castPrimitiveNumber(Double.valueOf(source.toString()), targetType);

            // BigInteger and BigDecimal are not primitive numbers, so they are handled only after
            // the casts; integer sources convert exactly through long, and other sources through
            // their text.
            if(targetType.equals(BigInteger.class))
                if(JSONUtility.isPrimitiveInteger(source.getClass()))
                    return BigInteger.valueOf(((Number) source).longValue());
                else
                    return new BigInteger(source.toString());

            if(targetType.equals(BigDecimal.class))
                if(JSONUtility.isPrimitiveNumber(source.getClass()))
                    return BigDecimal.valueOf(((Number) source).doubleValue());
                else
                    return new BigDecimal(source.toString());

        }

        // Non-builtin targets with an object value become structured types through their
        // @JSONSerializable serializer.
        if(source instanceof JSONObject jsonObject)
            return JSONUtility.deserializeStructure(jsonObject, targetType);

        if(targetType.equals(Object.class))
            return source;

        throw new SerializationException("Unable to find a way how to deserialize " + source.getClass() + " as " + targetType);
    }
}
