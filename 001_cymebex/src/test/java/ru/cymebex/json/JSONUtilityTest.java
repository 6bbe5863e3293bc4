/*
 * Checks the annotation-driven JSON mapping in both directions. A Sample holding a nested part, a
 * list, an unmodifiable set, an enum-valued map, a date, a file, a decimal and two strings with
 * custom serializers is written by serializeStructure, printed and reparsed, then read back by
 * deserializeStructure and compared field by field. Further tests use DefaultPropertySerializer on
 * its own: for date round trips on one instance shared across threads, and for number and text
 * conversions. The last test checks that classes without @JSONSerializable are refused. Prefixed
 * is registered through a static call on JSONUtility, so that registration is not scoped to one
 * test.
 */
package ru.cymebex.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONUtilityTest {
    enum Color { RED, GREEN }

    @JSONSerializable
    public static class Part {
        @JSONProperty
        public String name;
    }

    /**
     * Upper-cases on the way out and lower-cases on the way back, so "hello" appears as "HELLO" in
     * JSON and returns as "hello". It has a public no-argument constructor, unlike Prefixed.
     */
    public static class Shouting implements JSONSerializer<String> {
        public Object serialize(String source) {
            return source.toUpperCase();
        }

        public String deserialize(Object source, Class<?> type) {
            return source.toString().toLowerCase();
        }
    }

    /**
     * Has no no-argument constructor, which is why the round-trip test registers an instance with
     * addSerializer before serializing. deserialize strips exactly prefix.length() characters, so
     * "id-42" returns "42".
     */
    static class Prefixed implements JSONSerializer<String> {
        private final String prefix;

        Prefixed(String prefix) {
            this.prefix = prefix;
        }

        public Object serialize(String source) {
            return prefix + source;
        }

        public String deserialize(Object source, Class<?> type) {
            return source.toString().substring(prefix.length());
        }
    }

    @JSONSerializable
    public static class Sample {
        @JSONProperty
        public Part part;
        @JSONArrayProperty(type = Part.class)
        public List<Part> parts;
        @JSONArrayProperty(type = Integer.class, collectionType = JSONArrayProperty.CollectionType.Set, unmodifable = true)
        public Set<Integer> numbers;
        @JSONMapProperty(keyType = Integer.class, valueType = Color.class)
        public Map<Integer, Color> colors;
        @JSONProperty
        public Date date;
        @JSONProperty
        public Color color;
        @JSONProperty
        public File file;
        @JSONProperty
        public BigDecimal price;
        @JSONProperty
        public String comment;
        @JSONProperty(Shouting.class)
        public String word;
        @JSONProperty(Prefixed.class)
        public String code;
        /**
         * Carries no annotation, so it is neither written nor read: the copy keeps this
         * initializer's value even though the original was changed.
         */
        public String ignored = "default";
    }

    private static Part part(String name) {
        var part = new Part();
        part.name = name;
        return part;
    }

    @Test
    void annotatedObjectSurvivesRoundTrip() {
        JSONUtility.addSerializer(Prefixed.class, new Prefixed("id-"));
        var sample = new Sample();
        sample.part = part("wheel");
        sample.parts = List.of(part("a"), part("b"));
        sample.numbers = Set.of(3, 5);
        sample.colors = Map.of(1, Color.RED, 20, Color.GREEN);
        // 86_400_123 ms is one day and 123 ms after the epoch, which the serializer is expected to
        // write in UTC with milliseconds as 1970-01-02T00:00:00.123Z.
        sample.date = new Date(86_400_123L);
        sample.color = Color.GREEN;
        sample.file = new File("backups/a.tar.gz");
        sample.price = new BigDecimal("12.5");
        sample.word = "hello";
        sample.code = "42";
        sample.ignored = "changed";

        JSONObject json = JSONUtility.serializeStructure(sample);
        assertEquals("1970-01-02T00:00:00.123Z", json.getString("date"));
        assertEquals("HELLO", json.getString("word"));
        assertEquals("id-42", json.getString("code"));
        assertEquals("RED", json.getJSONObject("colors").getString("1"));
        // comment was left null and is expected to be omitted rather than written as a JSON null.
        assertFalse(json.has("comment") || json.has("ignored"));

        // Reparsing the printed text means deserialization sees only what JSON can carry, such as
        // string map keys and plain numbers, not the Java objects the writer put in.
        var copy = JSONUtility.deserializeStructure(new JSONObject(json.toString()), Sample.class);
        assertEquals("wheel", copy.part.name);
        assertEquals(List.of("a", "b"), copy.parts.stream().map(p -> p.name).toList());
        assertEquals(Set.of(3, 5), copy.numbers);
        assertEquals(sample.colors, copy.colors);
        assertEquals(sample.date, copy.date);
        assertEquals(Color.GREEN, copy.color);
        assertEquals(sample.file, copy.file);
        assertEquals(sample.price, copy.price);
        assertNull(copy.comment);
        assertEquals("hello", copy.word);
        assertEquals("42", copy.code);
        assertEquals("default", copy.ignored);
    }

    @Test
    void datesSurviveRoundTripsOnSeveralThreads() throws Exception {
        var serializer = new DefaultPropertySerializer();
        var pool = Executors.newFixedThreadPool(4);
        var results = new ArrayList<Future<Boolean>>();
        // The millisecond part changes from day to day, since each day adds 123 ms: day 3 gives
        // 259200369 ms, ending in .369. Four threads share one serializer, so any shared
        // formatting state would show up as a mismatched date.
        for (long day = 0; day < 4000; day++) {
            var date = new Date(day * 86_400_123L);
            results.add(pool.submit(() -> date.equals(serializer.deserialize(serializer.serialize(date), Date.class))));
        }
        for (var result : results)
            assertTrue(result.get());
        pool.shutdown();
    }

    @Test
    void convertsNumbersAndText() {
        var serializer = new DefaultPropertySerializer();
        // A double is narrowed by truncation, 3.9 to 3, and a long that overflows a short wraps
        // around: 70000 - 65536 = 4464.
        assertEquals(3, serializer.deserialize(3.9, int.class));
        assertEquals((short) 4464, serializer.deserialize(70000L, Short.class));
        assertEquals(42L, serializer.deserialize("42", long.class));
        assertEquals(2.5f, serializer.deserialize("2.5", Float.class));
        // Boolean text is matched ignoring case.
        assertEquals(true, serializer.deserialize("TRUE", boolean.class));
        // Text is parsed, not truncated: "4.2" fails for an integer type, while the double 3.9
        // above was accepted.
        assertThrows(NumberFormatException.class, () -> serializer.deserialize("4.2", Integer.class));
    }

    @Test
    void rejectsUnannotatedClasses() {
        // Neither Object nor String carries @JSONSerializable, so both directions are expected to
        // throw the unchecked SerializationException.
        assertThrows(SerializationException.class, () -> JSONUtility.serializeStructure(new Object()));
        assertThrows(SerializationException.class, () -> JSONUtility.deserializeStructure(new JSONObject(), String.class));
    }
}
