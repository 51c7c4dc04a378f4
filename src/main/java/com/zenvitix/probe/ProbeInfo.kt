package com.zenvitix.probe

/**
 * status 0 means a network error. drm is "" when no body was parsed.
 */
data class ProbeInfo(
    val status: Int,            // HTTP 状态 (0 = 网络错误)
    val acao: String?,          // Access-Control-Allow-Origin, null = 缺失
    val durationMs: Long,       // 段列表累加的真实时长, -1 = 未取得
    val variants: Int,          // #EXT-X-STREAM-INF 数 (>0 = 主 playlist, 无时长)
    val renditions: Int,        // #EXT-X-MEDIA 数 (备用音轨/多语言)
    val drm: String,            // "none" | "aes128" | "strong:METHOD" | "html" | "non-hls" | ""
    val bytes: Int,
    val error: String? = null,
    val audio: List<AudioRendition> = emptyList()  // TYPE=AUDIO 备用音轨候选列表
)
