/*
 * Event class with no fields, so each instance carries no data.
 */
package com.zendarel.sharkbrowser.event

class NotifyEvent {
}
