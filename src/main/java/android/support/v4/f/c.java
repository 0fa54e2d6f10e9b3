package android.support.v4.f;

/**
 * Shared empty arrays and the binary search that k runs over its sorted key hashes.
 */
class c {
    static final int[] a = new int[0];
    static final Object[] c = new Object[0];

    /**
     * Searches the first size hashes; returns the index of hash, or the complement of its
     * insertion point when absent. Reading past the array throws ArrayIndexOutOfBoundsException.
     */
    static int a(int[] hashes, int size, int hash) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midHash = hashes[mid];
            if (midHash < hash) {
                lo = mid + 1;
            } else if (midHash > hash) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
