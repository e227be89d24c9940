/*
 * Declares an empty public class with no fields or methods.
 */
package com.peltatro.anprimpl.servicecommon;

public class RestoreSession {
}
