/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.zendarel.sharkbrowser.fragment

class EmptyHolder
