package com.zendarel.sharkbrowser.data

/** A city's health-code service and the Alipay page that opens it. */
data class HealthCodeData(var healthname: String = "", var alipayurl: String = "")
