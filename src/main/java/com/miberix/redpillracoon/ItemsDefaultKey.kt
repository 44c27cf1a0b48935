/*
 * Key function that ignores its argument and always returns null.
 */
package com.miberix.redpillracoon

object ItemsDefaultKey : Function1<Any?, Any?> {

    override fun invoke(it: Any?): Any? {
        return null
    }
}
