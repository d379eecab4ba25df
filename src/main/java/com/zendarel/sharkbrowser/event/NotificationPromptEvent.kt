package com.zendarel.sharkbrowser.event

/** Ask the user to turn on notifications if they are off. */
class NotificationPromptEvent
