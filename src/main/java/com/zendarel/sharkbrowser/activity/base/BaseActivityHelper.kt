/*
 * Declares an empty helper class with no members, state or behaviour.
 */
package com.zendarel.sharkbrowser.activity.base

class BaseActivityHelper
