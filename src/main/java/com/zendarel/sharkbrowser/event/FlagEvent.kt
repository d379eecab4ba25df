/*
 * Event holding one immutable boolean flag, set once at construction.
 */
package com.zendarel.sharkbrowser.event

class FlagEvent(val flag:Boolean)
