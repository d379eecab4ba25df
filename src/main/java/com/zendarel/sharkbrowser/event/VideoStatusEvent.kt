package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.constant.Enums

/**
 * 功能描述: video的状态
 */
class VideoStatusEvent (var status:Enums.VideoStatus)
