/*
 * Declares a private suspending function that accepts a list of message entities; its body is
 * empty.
 */
package com.beldarex.mesh.routing

import com.beldarex.mesh.data.MessageEntity

private suspend fun messageRouterBatch(list: List<MessageEntity>) {}
