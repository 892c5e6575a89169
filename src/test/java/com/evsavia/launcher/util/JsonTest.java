package com.evsavia.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void readsNestedValuesEscapesAndNumbers() {
        Map<String, Object> json = Json.object(" {\"a\": {\"b\": [1, -2.5e1, true, null, {\"c\": \"x\"}]},"
                + " \"s\": \"q\\\"\\\\\\/\\n\\t\\u00e9\", \"interval\": 5} ");
        List<Object> list = Json.arr(Json.obj(json, "a"), "b");
        assertEquals(List.of(1L, -25.0, true), list.subList(0, 3));
        assertEquals(null, list.get(3));
        assertEquals("x", Json.str((Map<String, Object>) list.get(4), "c"));
        assertEquals("q\"\\/\n\té", Json.str(json, "s"));
        assertEquals(5, ((Number) json.get("interval")).intValue());
        assertEquals("5", Json.str(json, "interval"));
    }

    @Test
    void missingKeysGiveEmptyValues() {
        Map<String, Object> json = Json.object("{\"n\": null, \"s\": \"text\"}");
        assertEquals("", Json.str(json, "missing"));
        assertEquals("", Json.str(json, "n"));
        assertTrue(Json.obj(json, "missing").isEmpty());
        assertTrue(Json.obj(json, "s").isEmpty());
        assertTrue(Json.arr(json, "missing").isEmpty());
    }

    @Test
    void writtenObjectReadsBack() {
        Map<String, Object> json = Json.object("{\"id\":\"1.8.9-forge\",\"libs\":[{\"name\":\"a:b:1\",\"clientreq\":false}],"
                + "\"args\":\"--x \\\"${y}\\\"\\n\",\"n\":2,\"none\":null}");
        assertEquals(json, Json.object(Json.stringify(json)));
        assertEquals("{\"c\":\"\\u0001\"}", Json.stringify(Map.of("c", "\u0001")));
    }

    @Test
    void malformedTextIsRefused() {
        assertThrows(IllegalStateException.class, () -> Json.object("{\"a\": }"));
        assertThrows(IllegalStateException.class, () -> Json.object("{\"a\": \"open}"));
        assertThrows(IllegalStateException.class, () -> Json.object("[1, 2]"));
        assertThrows(IllegalStateException.class, () -> Json.object("{} extra"));
    }
}
