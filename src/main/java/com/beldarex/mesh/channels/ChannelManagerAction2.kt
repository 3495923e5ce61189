package com.beldarex.mesh.channels

/** No-op suspend handler: ignores the given id and yields null. */
val channelManagerAction2: suspend (String) -> Any? = { null }
