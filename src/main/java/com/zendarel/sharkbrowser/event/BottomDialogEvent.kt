package com.zendarel.sharkbrowser.event

/** Show the browser's bottom dialog. */
class BottomDialogEvent
