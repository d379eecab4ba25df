package com.zendarel.sharkbrowser.api

/** Marks a request maker that reaches the server through the `Biz.api()` / `Biz.download()` factories. */
interface Biz
