package com.zendarel.sharkbrowser.data

/** The signed-in user. */
data class UserData(var unionId: String = "", var nickName: String = "", var iconUrl: String = "")
