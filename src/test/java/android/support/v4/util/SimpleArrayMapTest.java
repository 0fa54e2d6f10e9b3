/*
 * JUnit tests drive SimpleArrayMap through its public methods and read its package-private mHashes
 * and mArray to check hash order, capacity steps and pooling. Behaviour is compared with HashMap,
 * entry by entry through toMap and through equals and hashCode across both types. The pooling test
 * relies on the static pools being shared, so an array freed by one map is the next one a new
 * capacity-4 map receives.
 */
package android.support.v4.util;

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

public class SimpleArrayMapTest {

    @Test
    public void nullKeyAndKeysOfEqualHashStayApart() {
        SimpleArrayMap<Object, String> map = new SimpleArrayMap<>();
        assertNull(map.get(null));
        // Integer 0 and the null key both hash to 0, so they land in one run that the null search
        // must scan past.
        map.put(0, "zero");
        map.put(null, "null");
        map.put("Aa", "Aa");
        map.put("BB", "BB");
        // Aa and BB collide, so finding BB needs the equals scan within the run.
        assertEquals("Aa".hashCode(), "BB".hashCode());

        assertEquals("null", map.get(null));
        assertEquals("zero", map.get(0));
        assertEquals("BB", map.get("BB"));
        // put on an existing key returns the replaced value and keeps the size.
        assertEquals("Aa", map.put("Aa", "again"));
        assertEquals(4, map.size());
        assertEquals("null", map.remove(null));
        assertFalse(map.containsKey(null));
        assertTrue(map.containsKey(0));
        assertTrue(map.containsValue("again"));
        // After the null key is removed, no stored value is null.
        assertFalse(map.containsValue(null));
        map.put(null, null);
        assertTrue(map.containsKey(null));
        assertTrue(map.containsValue(null));
    }

    @Test
    public void growsPastFourAndEightAndShrinksBackOnRemoval() {
        SimpleArrayMap<Integer, Integer> map = new SimpleArrayMap<>();
        Map<Integer, Integer> model = new HashMap<>();
        List<Integer> capacities = new ArrayList<>();
        // 37 and 41 share no factor, so i from 0 to 27 gives 28 distinct keys between -20 and 20.
        for (int i = 0; i < 28; i++) {
            int key = (i * 37) % 41 - 20;
            map.put(key, i);
            model.put(key, i);
            noteCapacity(capacities, map);
        }
        // Capacity steps: 4 from empty, 8 at size 4, then size plus half: 8 to 12, 12 to 18, 18 to
        // 27, 27 to 40.
        assertEquals(Arrays.asList(4, 8, 12, 18, 27, 40), capacities);
        assertEquals(model, toMap(map));
        for (int i = 1; i < map.size(); i++) {
            // Integer hashCode is the value itself, so distinct keys give strictly increasing
            // hashes.
            assertTrue(map.mHashes[i - 1] < map.mHashes[i]);
        }

        // Capacity 40 shifts in place down to 13 entries (40 / 3 = 13) and shrinks to 18 when
        // removing from 12; capacity 18 holds down to 6 entries and shrinks to 8 when removing
        // from 5.
        capacities.clear();
        // Iterates over a copy because the model loses a key on each pass.
        for (Integer key : new HashMap<>(model).keySet()) {
            assertEquals(model.remove(key), map.remove(key));
            assertEquals(model, toMap(map));
            noteCapacity(capacities, map);
        }
        // Shrinks to 1.5 times the size once under a third is used, never below 8, and to the
        // shared empty arrays with the last entry.
        assertEquals(Arrays.asList(40, 18, 8, 0), capacities);
        // Removing an absent key returns null.
        assertNull(map.remove(99));
    }

    private static void noteCapacity(List<Integer> capacities, SimpleArrayMap<?, ?> map) {
        // The Integer from the list is unboxed against the int length, so != compares values.
        if (capacities.isEmpty() || capacities.get(capacities.size() - 1) != map.mHashes.length) {
            capacities.add(map.mHashes.length);
        }
    }

    @Test
    public void equalsHashCodeAndToStringFollowTheMapRules() {
        SimpleArrayMap<String, Object> map = new SimpleArrayMap<>();
        Map<String, Object> other = new HashMap<>();
        // An empty map prints {} and equals an empty HashMap.
        assertEquals("{}", map.toString());
        assertEquals(map, other);
        map.put("a", 1);
        map.put("b", null);
        other.put("a", 1);
        other.put("b", null);

        assertEquals(map, other);
        // Both sum key hash XOR value hash, with a null value counting as 0.
        assertEquals(other.hashCode(), map.hashCode());
        SimpleArrayMap<String, Object> copy = new SimpleArrayMap<>();
        copy.put("b", null);
        copy.put("a", 1);
        // A different insertion order still yields the same hash-sorted arrays, so the maps are
        // equal.
        assertEquals(map, copy);

        other.put("b", 2);
        assertNotEquals(map, other);
        other.remove("b");
        other.put("c", null);
        // Same size, but b is absent from other, so the null value fails the containsKey check.
        assertNotEquals(map, other);
        assertNotEquals(map, "a=1");

        map.put("self", map);
        // Entries print in ascending key hash: a, b, then self.
        assertEquals("{a=1, b=null, self=(this Map)}", map.toString());
    }

    @Test
    public void clearEmptiesTheMapAndPoolsItsArraysForTheNext() {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("a", "1");
        map.put("b", "2");
        Object[] array = map.mArray;
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get("a"));
        assertEquals("{}", map.toString());

        SimpleArrayMap<String, String> next = new SimpleArrayMap<>(4);
        // clear pushed that array onto the shared capacity-4 pool last, so the next capacity-4
        // allocation pops the same object.
        assertSame(array, next.mArray);
        // All 8 slots are null: freeArrays cleared the entries and allocArrays the two links.
        assertArrayEquals(new Object[8], next.mArray);
        assertEquals(4, next.mHashes.length);
    }

    private static <K, V> Map<K, V> toMap(SimpleArrayMap<K, V> map) {
        Map<K, V> result = new HashMap<>();
        for (int i = 0; i < map.size(); i++) {
            result.put(map.keyAt(i), map.valueAt(i));
        }
        return result;
    }
}
