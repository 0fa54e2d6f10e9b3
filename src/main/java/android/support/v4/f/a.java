package android.support.v4.f;

/**
 * Its class object is the lock that k takes for its pools of recycled arrays.
 */
class a {
}
