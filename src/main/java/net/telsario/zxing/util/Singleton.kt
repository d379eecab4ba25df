/*
 * Declares the Singleton object, which has no members or state.
 */
package net.telsario.zxing.util

object Singleton
