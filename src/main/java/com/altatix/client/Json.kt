package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The JSON mapper shared by the client and the ecosystems that read JSON files. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
