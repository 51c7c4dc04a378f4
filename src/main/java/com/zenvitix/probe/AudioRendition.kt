package com.zenvitix.probe

/** 一条 #EXT-X-MEDIA:TYPE=AUDIO 备用音轨 (name=轨道名, lang=语言). */
data class AudioRendition(val name: String, val lang: String, val isDefault: Boolean)
