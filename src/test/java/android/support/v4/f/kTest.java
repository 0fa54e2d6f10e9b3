package android.support.v4.f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class kTest {

    @Test
    public void nullKeyAndKeysOfEqualHashStayApart() {
        k<Object, String> map = new k<>();
        assertNull(map.get(null));
        map.put(0, "zero");
        map.put(null, "null");
        map.put("Aa", "Aa");
        map.put("BB", "BB");
        assertEquals("Aa".hashCode(), "BB".hashCode());

        assertEquals("null", map.get(null));
        assertEquals("zero", map.get(0));
        assertEquals("BB", map.get("BB"));
        assertEquals("Aa", map.put("Aa", "again"));
        assertEquals(4, map.size());
        assertEquals("null", map.remove(null));
        assertFalse(map.containsKey(null));
        assertTrue(map.containsKey(0));
        assertTrue(map.containsValue("again"));
        assertFalse(map.containsValue(null));
        map.put(null, null);
        assertTrue(map.containsKey(null));
        assertTrue(map.containsValue(null));
    }

    @Test
    public void growsPastFourAndEightAndShrinksBackOnRemoval() {
        k<Integer, Integer> map = new k<>();
        Map<Integer, Integer> model = new HashMap<>();
        List<Integer> capacities = new ArrayList<>();
        for (int i = 0; i < 28; i++) {
            int key = (i * 37) % 41 - 20;
            map.put(key, i);
            model.put(key, i);
            noteCapacity(capacities, map);
        }
        assertEquals(Arrays.asList(4, 8, 12, 18, 27, 40), capacities);
        assertEquals(model, toMap(map));
        for (int i = 1; i < map.size(); i++) {
            assertTrue(map.f[i - 1] < map.f[i]);
        }

        capacities.clear();
        for (Integer key : new HashMap<>(model).keySet()) {
            assertEquals(model.remove(key), map.remove(key));
            assertEquals(model, toMap(map));
            noteCapacity(capacities, map);
        }
        // Shrinks to 1.5 times the size once under a third is used, never below 8, and to the
        // shared empty arrays with the last entry.
        assertEquals(Arrays.asList(40, 18, 8, 0), capacities);
        assertNull(map.remove(99));
    }

    private static void noteCapacity(List<Integer> capacities, k<?, ?> map) {
        if (capacities.isEmpty() || capacities.get(capacities.size() - 1) != map.f.length) {
            capacities.add(map.f.length);
        }
    }

    @Test
    public void equalsHashCodeAndToStringFollowTheMapRules() {
        k<String, Object> map = new k<>();
        Map<String, Object> other = new HashMap<>();
        assertEquals("{}", map.toString());
        assertEquals(map, other);
        map.put("a", 1);
        map.put("b", null);
        other.put("a", 1);
        other.put("b", null);

        assertEquals(map, other);
        assertEquals(other.hashCode(), map.hashCode());
        k<String, Object> copy = new k<>();
        copy.put("b", null);
        copy.put("a", 1);
        assertEquals(map, copy);

        other.put("b", 2);
        assertNotEquals(map, other);
        other.remove("b");
        other.put("c", null);
        assertNotEquals(map, other);
        assertNotEquals(map, "a=1");

        map.put("self", map);
        assertEquals("{a=1, b=null, self=(this Map)}", map.toString());
    }

    @Test
    public void clearEmptiesTheMapAndPoolsItsArraysForTheNext() {
        k<String, String> map = new k<>();
        map.put("a", "1");
        map.put("b", "2");
        Object[] array = map.g;
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get("a"));
        assertEquals("{}", map.toString());

        k<String, String> next = new k<>(4);
        assertSame(array, next.g);
        assertArrayEquals(new Object[8], next.g);
        assertEquals(4, next.f.length);
    }

    private static <K, V> Map<K, V> toMap(k<K, V> map) {
        Map<K, V> result = new HashMap<>();
        for (int i = 0; i < map.size(); i++) {
            result.put(map.b(i), map.c(i));
        }
        return result;
    }
}
