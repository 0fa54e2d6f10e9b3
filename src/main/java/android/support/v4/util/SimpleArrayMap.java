/*
 * Keeps key/value mappings in arrays ordered by key hash. A lookup binary-searches the hash array,
 * then scans the run of equal hashes comparing keys with equals; a miss returns the complemented
 * insertion point, which put uses directly. put and removeAt keep that order by shifting entries,
 * growing capacity to 4, 8 or 1.5 times the size, and shrinking a capacity above 8 once under a
 * third of it is used. Arrays of capacity 4 and 8 are recycled through two static pools shared by
 * every instance: allocArrays pops a pair and freeArrays pushes one, so any entries still needed
 * are copied out of an old pair before it is freed.
 */
package android.support.v4.util;

import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * Map stored as parallel arrays: mHashes holds key hashes, mArray holds the key of entry i at 2i
 * and its value at 2i+1, and mSize counts entries. Mutators compare mSize before and after copying
 * and throw ConcurrentModificationException if it moved.
 */
public class SimpleArrayMap<K, V> {
    // Pool of recycled arrays for capacity 4 and its count
    static Object[] mBaseCache;
    /**
     * mBaseCache heads a list threaded through slot 0 of each pooled object array and is null when
     * that pool is empty; freeArrays caps this count at 10, so the pool holds at most 10 pairs.
     */
    static int mBaseCacheSize;
    // Pool of recycled arrays for capacity 8 and its count
    static Object[] mTwiceBaseCache;
    /**
     * Same list and cap for the capacity-8 pool.
     */
    static int mTwiceBaseCacheSize;
    // Sorted key hashes, keys and values interleaved, and the entry count
    int[] mHashes;
    Object[] mArray;
    /**
     * Only the first mSize hashes and 2*mSize object slots are live; hashes stay in non-decreasing
     * order, which the binary search needs, and equal hashes stay adjacent.
     */
    int mSize;

    /**
     * Pools a pair only when the hash array has length 4 or 8 and that pool holds fewer than 10;
     * other arrays are dropped. The object array becomes a list node: slot 0 links to the previous
     * head, slot 1 keeps its hash array, and slots 2 to 2*size-1 are nulled so stale keys and
     * values are not kept alive.
     */
    private static void freeArrays(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            // Both pools and their counts use the same monitor that allocArrays takes when popping.
            synchronized (ArrayMap.class) {
                if (mTwiceBaseCacheSize < 10) {
                    array[0] = mTwiceBaseCache;
                    array[1] = hashes;
                    // Counts down from the last live slot and stops above slot 1, whose link is
                    // already set; for size 0 or 1 nothing is cleared, and size 3 clears slots 5
                    // down to 2.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    mTwiceBaseCache = array;
                    mTwiceBaseCacheSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (mBaseCacheSize < 10) {
                    array[0] = mBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    mBaseCache = array;
                    mBaseCacheSize++;
                }
            }
        }
    }

    /**
     * An ArrayIndexOutOfBoundsException from ContainerHelpers.binarySearch is rethrown as
     * ConcurrentModificationException.
     */
    private static int binarySearchHashes(int[] hashes, int size, int hash) {
        try {
            return ContainerHelpers.binarySearch(hashes, size, hash);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Starts on the shared empty arrays, so the first put sees a full map and allocates capacity
     * 4.
     */
    public SimpleArrayMap() {
        this.mHashes = ContainerHelpers.EMPTY_INTS;
        this.mArray = ContainerHelpers.EMPTY_OBJECTS;
        this.mSize = 0;
    }

    /**
     * Capacity 0 shares the empty arrays; 4 or 8 may take a pooled pair, and any other positive
     * value gets exactly that many entry slots.
     */
    public SimpleArrayMap(int capacity) {
        if (capacity == 0) {
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            allocArrays(capacity);
        }
        this.mSize = 0;
    }

    /**
     * Pops a pooled pair when size is 4 or 8 and one is available, clearing its two link slots.
     * Otherwise it allocates size hashes and twice as many object slots, e.g. 12 gives 12 and 24.
     */
    private void allocArrays(int size) {
        Object[] array;
        if (size == 8) {
            synchronized (ArrayMap.class) {
                if (mTwiceBaseCache != null) {
                    array = mTwiceBaseCache;
                    this.mArray = array;
                    mTwiceBaseCache = (Object[]) array[0];
                    // The popped hash array still holds old hashes; that is harmless because only
                    // the first mSize are ever read, and mSize counts entries written since.
                    this.mHashes = (int[]) array[1];
                    array[1] = null;
                    // Slots 0 and 1 are entry 0's key and value, so the links must not survive
                    // into the new owner.
                    array[0] = null;
                    mTwiceBaseCacheSize--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (ArrayMap.class) {
                if (mBaseCache != null) {
                    array = mBaseCache;
                    this.mArray = array;
                    mBaseCache = (Object[]) array[0];
                    this.mHashes = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    mBaseCacheSize--;
                    return;
                }
            }
        }
        // Reached for any other size and whenever the matching pool is empty; a negative size
        // throws NegativeArraySizeException here.
        this.mHashes = new int[size];
        this.mArray = new Object[(size << 1)];
    }

    /**
     * Null keys have no hashCode, so they are stored with hash 0 and found by a separate scan.
     */
    public int indexOfKey(Object key) {
        if (key == null) {
            return indexOfNull();
        }
        return indexOf(key, key.hashCode());
    }

    /**
     * Returns a non-negative index when found, otherwise the bitwise complement of the insertion
     * point; a negative result from ContainerHelpers.binarySearch is passed through unchanged.
     */
    int indexOfNull() {
        int size = this.mSize;
        if (size == 0) {
            // -1 is ~0: an empty map's insertion point is 0.
            return -1;
        }
        int index = binarySearchHashes(this.mHashes, size, 0);
        if (index < 0) {
            return index;
        }
        // index << 1 is the key slot of entry index; this checks the entry the binary search
        // landed on, which may be anywhere inside the run.
        if (this.mArray[index << 1] == null) {
            return index;
        }
        // Several keys may share hash 0, so scan the run forward and then backward for a null key.
        // If none, ~end points just past the run, e.g. equal hashes at 1..3 give ~4 = -5 and put
        // inserts at 4.
        int end = index + 1;
        while (end < size && this.mHashes[end] == 0) {
            if (this.mArray[end << 1] == null) {
                return end;
            }
            end++;
        }
        // The backward scan starts one below index, which was already checked, and leaves end, the
        // insertion point, unchanged.
        for (index--; index >= 0 && this.mHashes[index] == 0; index--) {
            if (this.mArray[index << 1] == null) {
                return index;
            }
        }
        return ~end;
    }

    /**
     * Same contract for non-null keys, comparing with equals inside the run of equal hashes.
     */
    int indexOf(Object key, int hash) {
        int size = this.mSize;
        if (size == 0) {
            return -1;
        }
        int index = binarySearchHashes(this.mHashes, size, hash);
        if (index < 0) {
            return index;
        }
        // equals is called on the caller's key, never on the stored one, so a null key stored in
        // the same hash-0 run just compares unequal.
        if (key.equals(this.mArray[index << 1])) {
            return index;
        }
        int end = index + 1;
        while (end < size && this.mHashes[end] == hash) {
            if (key.equals(this.mArray[end << 1])) {
                return end;
            }
            end++;
        }
        for (index--; index >= 0 && this.mHashes[index] == hash; index--) {
            if (key.equals(this.mArray[index << 1])) {
                return index;
            }
        }
        // As in indexOfNull, a miss inserts after the whole run, keeping equal hashes adjacent.
        return ~end;
    }

    /**
     * Replaces the value of entry index and returns the old one; index is not checked against
     * mSize.
     */
    public V setValueAt(int index, V value) {
        // Entry 3's value is at slot 7.
        int valueIndex = (index << 1) + 1;
        Object[] array = this.mArray;
        Object old = array[valueIndex];
        array[valueIndex] = value;
        return (V) old;
    }

    /**
     * Only grows. Entries are copied before the old pair is pooled, because pooling nulls its
     * slots.
     */
    public void ensureCapacity(int minimumCapacity) {
        int size = this.mSize;
        int[] hashes = this.mHashes;
        // A minimumCapacity of 4 or 8 may reuse a pooled pair; the old pair is pooled only if its
        // capacity is 4 or 8.
        if (hashes.length < minimumCapacity) {
            Object[] array = this.mArray;
            allocArrays(minimumCapacity);
            if (this.mSize > 0) {
                System.arraycopy(hashes, 0, this.mHashes, 0, size);
                System.arraycopy(array, 0, this.mArray, 0, size << 1);
            }
            freeArrays(hashes, array, size);
        }
        // Compares with the count read at the start, so a change during the copy throws after the
        // new arrays are already installed.
        if (this.mSize != size) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Linear scan of the value slots; the slot is halved to give the entry, e.g. slot 5 is entry
     * 2. Null matches by identity, others by equals.
     */
    int indexOfValue(Object value) {
        // Bounding the scan by 2*mSize keeps spare capacity out of it; an empty map returns -1.
        int end = this.mSize * 2;
        Object[] array = this.mArray;
        if (value == null) {
            for (int i = 1; i < end; i += 2) {
                if (array[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < end; i += 2) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    public K keyAt(int index) {
        // The key of entry index is at slot 2*index; index is not checked against mSize.
        return (K) this.mArray[index << 1];
    }

    public V valueAt(int index) {
        return (V) this.mArray[(index << 1) + 1];
    }

    /**
     * Installs the shared arrays and zeroes the count before pooling the old pair, so this map
     * never keeps arrays another map may take.
     */
    public void clear() {
        int size = this.mSize;
        // An empty map keeps whatever arrays it has, so spare capacity from the int constructor
        // survives a clear.
        if (size > 0) {
            int[] hashes = this.mHashes;
            Object[] array = this.mArray;
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            this.mSize = 0;
            freeArrays(hashes, array, size);
        }
        if (this.mSize > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Removes entry index and returns its value; removing the only entry pools both arrays.
     */
    public V removeAt(int index) {
        Object[] array = this.mArray;
        int arrayIndex = index << 1;
        // The value is read first because shifting or pooling below overwrites its slot.
        Object old = array[arrayIndex + 1];
        int oldSize = this.mSize;
        int newSize;
        // With one entry, freeArrays' loop clears nothing; that entry's key and value in slots 0
        // and 1 are dropped because the links overwrite them.
        if (oldSize <= 1) {
            freeArrays(this.mHashes, array, oldSize);
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            newSize = 0;
        } else {
            newSize = oldSize - 1;
            int[] hashes = this.mHashes;
            int newCapacity = 8;
            // Shift in place when capacity is at most 8 or at least a third is used; otherwise
            // shrink to 1.5 times the old size, or 8 for 8 or fewer. Example: capacity 30 with 9
            // entries (9 < 10) shrinks to 13.
            if (hashes.length <= 8 || oldSize >= hashes.length / 3) {
                // Removing the last entry needs no shift, only the clearing below.
                if (index < newSize) {
                    int next = index + 1;
                    // Example: removing entry 1 of 4 moves hashes 2..3 to 1..2 and object slots
                    // 4..7 to 2..5.
                    System.arraycopy(hashes, next, hashes, index, newSize - index);
                    System.arraycopy(array, next << 1, array, arrayIndex, (newSize - index) << 1);
                }
                // Null the vacated last slot so the removed key and value are not retained.
                array[newSize << 1] = null;
                array[(newSize << 1) + 1] = null;
            } else {
                if (oldSize > 8) {
                    newCapacity = oldSize + (oldSize >> 1);
                }
                int[] oldHashes = this.mHashes;
                Object[] oldArray = this.mArray;
                // The old pair stays in locals for the copies and is never freed; with a capacity
                // above 8 freeArrays would drop it anyway.
                allocArrays(newCapacity);
                if (oldSize != this.mSize) {
                    throw new ConcurrentModificationException();
                }
                // Copy the entries before and after index separately, skipping the removed one.
                if (index > 0) {
                    System.arraycopy(oldHashes, 0, this.mHashes, 0, index);
                    System.arraycopy(oldArray, 0, this.mArray, 0, arrayIndex);
                }
                if (index < newSize) {
                    System.arraycopy(oldHashes, index + 1, this.mHashes, index, newSize - index);
                    System.arraycopy(oldArray, (index + 1) << 1, this.mArray, arrayIndex, (newSize - index) << 1);
                }
            }
        }
        if (oldSize != this.mSize) {
            throw new ConcurrentModificationException();
        }
        // mSize changes only after every copy, so an exception above leaves the count as it was.
        this.mSize = newSize;
        return (V) old;
    }

    /**
     * Equal to another SimpleArrayMap or any Map with the same size and mappings. A null value
     * needs containsKey to tell a missing key from one mapped to null. NullPointerException or
     * ClassCastException from the other side counts as unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SimpleArrayMap) {
            SimpleArrayMap other = (SimpleArrayMap) obj;
            // Equal sizes mean checking this map's mappings in the other is enough: the other
            // cannot hold an extra key.
            if (size() != other.size()) {
                return false;
            }
            int i = 0;
            while (i < this.mSize) {
                try {
                    Object key = keyAt(i);
                    Object value = valueAt(i);
                    Object otherValue = other.get(key);
                    if (value == null) {
                        if (otherValue != null || !other.containsKey(key)) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }
                    i++;
                } catch (NullPointerException e) {
                    return false;
                } catch (ClassCastException e) {
                    return false;
                }
            }
            return true;
        } else if (!(obj instanceof Map)) {
            return false;
        } else {
            Map map = (Map) obj;
            if (size() != map.size()) {
                return false;
            }
            int i = 0;
            while (i < this.mSize) {
                try {
                    Object key = keyAt(i);
                    Object value = valueAt(i);
                    Object otherValue = map.get(key);
                    if (value == null) {
                        if (otherValue != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }
                    i++;
                } catch (NullPointerException e) {
                    return false;
                } catch (ClassCastException e) {
                    return false;
                }
            }
            return true;
        }
    }

    public V get(Object key) {
        // A missing key and a key mapped to null both give null; containsKey tells them apart.
        int index = indexOfKey(key);
        return index >= 0 ? (V) this.mArray[(index << 1) + 1] : null;
    }

    /**
     * Sums stored key hash XOR value hash per entry, the Map.hashCode rule; null keys add hash 0,
     * null values 0.
     */
    @Override
    public int hashCode() {
        int[] hashes = this.mHashes;
        Object[] array = this.mArray;
        int size = this.mSize;
        int valueIndex = 1;
        int i = 0;
        int result = 0;
        while (i < size) {
            Object value = array[valueIndex];
            // Uses the stored hash rather than calling hashCode on the key again; key hash 5 with
            // value hash 3 adds 5 ^ 3 = 6.
            result += (value == null ? 0 : value.hashCode()) ^ hashes[i];
            i++;
            valueIndex += 2;
        }
        return result;
    }

    public boolean isEmpty() {
        return this.mSize <= 0;
    }

    public V put(K key, V value) {
        int index;
        int hash;
        // size is read before the search so the growth and shift steps can tell whether the count
        // moved.
        int size = this.mSize;
        if (key == null) {
            index = indexOfNull();
            hash = 0;
        } else {
            hash = key.hashCode();
            index = indexOf(key, hash);
        }
        // An existing key keeps its slot and the stored key object; only the value is replaced and
        // the old one returned, so no growth happens.
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object[] array = this.mArray;
            Object old = array[valueIndex];
            array[valueIndex] = value;
            return (V) old;
        }
        // Not found: undo the complement to get the insertion point.
        index = ~index;
        // The map is full: every hash slot is live.
        if (size >= this.mHashes.length) {
            // Sizes 0 to 3 grow to 4, 4 to 7 to 8, 8 and up to 1.5 times, e.g. 8 becomes 12.
            int newCapacity = 4;
            if (size >= 8) {
                newCapacity = size + (size >> 1);
            } else if (size >= 4) {
                newCapacity = 8;
            }
            int[] hashes = this.mHashes;
            Object[] array = this.mArray;
            allocArrays(newCapacity);
            if (size != this.mSize) {
                throw new ConcurrentModificationException();
            }
            // The new arrays have capacity 4 or more, so this always runs and copies the whole old
            // arrays, which are full.
            if (this.mHashes.length > 0) {
                System.arraycopy(hashes, 0, this.mHashes, 0, hashes.length);
                System.arraycopy(array, 0, this.mArray, 0, array.length);
            }
            // Pool the old pair only after copying from it.
            freeArrays(hashes, array, size);
        }
        // Open a gap at index by moving later hashes and key/value pairs one place right.
        if (index < size) {
            int[] hashes = this.mHashes;
            int next = index + 1;
            // Example: inserting at 1 among 3 entries moves hashes 1..2 to 2..3 and object slots
            // 2..5 to 4..7.
            System.arraycopy(hashes, index, hashes, next, size - index);
            Object[] array = this.mArray;
            System.arraycopy(array, index << 1, array, next << 1, (this.mSize - index) << 1);
        }
        // Store only if the count is unchanged and the gap is inside the hash array; otherwise
        // throw.
        if (size == this.mSize) {
            int[] hashes = this.mHashes;
            if (index < hashes.length) {
                hashes[index] = hash;
                Object[] array = this.mArray;
                array[index << 1] = key;
                array[(index << 1) + 1] = value;
                this.mSize = size + 1;
                // null for a new key; a key already mapped to null also returns null, through the
                // replace branch above.
                return null;
            }
        }
        throw new ConcurrentModificationException();
    }

    public V remove(Object key) {
        // A missing key returns null and leaves the arrays alone.
        int index = indexOfKey(key);
        if (index >= 0) {
            return removeAt(index);
        }
        return null;
    }

    public int size() {
        return this.mSize;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Presize for about 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.mSize * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.mSize; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object key = keyAt(i);
            // A map containing itself prints "(this Map)" instead of recursing without end.
            if (key != this) {
                stringBuilder.append(key);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object value = valueAt(i);
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
