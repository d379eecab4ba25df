/*
 * Declares BrowserModule, a class with no members or behaviour.
 */
package com.zendarel.sharkbrowser.module.browser

class BrowserModule
