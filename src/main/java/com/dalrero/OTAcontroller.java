/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalrero;

public class OTAcontroller {
}
