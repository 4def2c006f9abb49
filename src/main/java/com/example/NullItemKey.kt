/*
 * Function object that returns null for any argument it receives.
 */
package com.example

class NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
