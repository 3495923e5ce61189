package com.beldarex.mesh.channels

/** No-op suspend handler: ignores the given id and yields null. */
val channelManagerAction1: suspend (String) -> Any? = { null }
