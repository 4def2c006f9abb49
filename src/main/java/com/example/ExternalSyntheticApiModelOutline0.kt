/*
 * Declares an empty abstract class with no members.
 */
package com.example

abstract class ExternalSyntheticApiModelOutline0 {}
