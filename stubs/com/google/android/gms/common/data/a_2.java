/*
 * Stand-in for the Google Play services data interface that com.google.android.gms.plus.a.a.a_2
 * extends (under the name the obfuscated code gives it). Nothing calls a member of it.
 */
package com.google.android.gms.common.data;

public interface a_2<T> {
}
