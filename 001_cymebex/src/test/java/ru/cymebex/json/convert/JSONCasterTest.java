/*
 * Tests JSONCaster, which puts Java values into org.json objects and arrays and casts them back to
 * a requested type, including primitives, enums, nested lists, maps with non-string keys and
 * absent values. A converter registered for a supertype is checked to serve a subtype for values,
 * map values and map keys. Types with no converter are checked to fail with ClassCastException.
 * JUnit creates a fresh instance per test method by default, so the converter added in one test is
 * absent from the caster in another.
 */
package ru.cymebex.json.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONCasterTest {
    enum Level { LOW, HIGH }

    static class Money {
        public final long cents;

        Money(long cents) {
            this.cents = cents;
        }
    }

    static class Euro extends Money {
        Euro(long cents) {
            super(cents);
        }
    }

    /**
     * Reads only the "cents" field and always builds a Euro, so a request for Money or for Euro
     * gets a Euro. fromString turns a map key such as "7" into new Euro(7).
     */
    static class MoneyConverter implements JSONCustomTypeConverter<Money> {
        public Money fromJSONMap(JSONObject jsonObject, String key, Class<?> targetType) {
            return fromJSONObject(jsonObject.getJSONObject(key), targetType);
        }

        public Money fromJSONArray(JSONArray jsonArray, int index, Class<?> targetType) {
            return fromJSONObject(jsonArray.getJSONObject(index), targetType);
        }

        public Money fromJSONObject(JSONObject json, Class<?> targetType) {
            return new Euro(json.getLong("cents"));
        }

        public Money fromString(String value, Class<?> targetType) {
            return new Euro(Long.parseLong(value));
        }
    }

    private final JSONCaster caster = new JSONCaster();

    @Test
    void castsBuiltinValuesBothWays() {
        var json = new JSONObject();
        caster.putToJSONObject(json, "count", 5);
        caster.putToJSONObject(json, "level", Level.HIGH);
        caster.putToJSONObject(json, "list", List.of(1, List.of(2, 3)));
        caster.putToJSONObject(json, "map", Map.of(7, "seven"));
        caster.putToJSONObject(json, "none", null);
        // Reparsing the printed text drops the Java types, so the casts below must rebuild them
        // from plain JSON numbers, strings and string keys.
        var parsed = new JSONObject(json.toString());

        // The stored int 5 comes back as a short because the requested target type, not the JSON
        // value, picks the result type.
        assertEquals((short) 5, caster.castValueFromJSONMap(parsed, "count", short.class));
        assertEquals(Level.HIGH, caster.castValueFromJSONMap(parsed, "level", Level.class));
        assertEquals(List.of(2, 3), caster.castJSONToList(parsed.getJSONArray("list").getJSONArray(1), Integer.class));
        assertEquals(Map.of(7, "seven"), caster.castJSONToMap(parsed.getJSONObject("map"), Integer.class, String.class));
        // A null value is not stored at all, and reading the missing key gives null instead of
        // throwing.
        assertFalse(parsed.has("none"));
        assertNull(caster.castValueFromJSONMap(parsed, "none", String.class));
        assertEquals("[5,\"HIGH\"]", caster.castListToJSON(List.of(5, Level.HIGH)).toString());
        // With only a raw List, Set or Map as the target, elements keep their JSON-derived types:
        // numbers stay Integer and the map key stays the string "7".
        assertEquals(List.of(1, List.of(2, 3)), caster.castValueFromJSONMap(parsed, "list", List.class));
        assertEquals(Set.of(2, 3), caster.castValueFromJSONArray(parsed.getJSONArray("list"), 1, Set.class));
        assertEquals(Map.of("7", "seven"), caster.castValueFromJSONArray(new JSONArray().put(parsed.getJSONObject("map")), 0, Map.class));
    }

    @Test
    void converterForSupertypeServesSubtype() {
        caster.addConverter(Money.class, new MoneyConverter());
        // The converter has no writing method, yet the Euro is expected to appear as an object
        // holding its public cents field.
        var json = caster.castMapToJSON(Map.of("price", new Euro(250)));
        assertEquals(250, json.getJSONObject("price").getLong("cents"));
        assertEquals(250, caster.castValueFromJSONMap(json, "price", Euro.class).cents);
        assertEquals(99, caster.castJSONToMap(new JSONObject("{\"a\":{\"cents\":99}}"), String.class, Money.class).get("a").cents);
        // The key "7" goes through fromString, so a map can be keyed by a converted type.
        assertEquals(7, caster.castJSONToMap(new JSONObject("{\"7\":1}"), Euro.class, Integer.class).keySet().iterator().next().cents);
    }

    @Test
    void failsWithoutConverter() {
        assertThrows(ClassCastException.class, () -> caster.castJSONToObject(new JSONObject(), Money.class));
        assertThrows(ClassCastException.class, () -> caster.castValueFromJSONMap(new JSONObject("{\"a\":1}"), "a", Money.class));
    }
}
