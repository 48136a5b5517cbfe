/*
 * Declares a single back-press hook that returns a Boolean result.
 */
package com.garvovan.tv.tamiltv.core

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
