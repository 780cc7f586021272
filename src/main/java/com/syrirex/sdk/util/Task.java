/*
 * Marker subinterface of Runnable that declares no members of its own.
 */
package com.syrirex.sdk.util;

public interface Task extends Runnable {
}
