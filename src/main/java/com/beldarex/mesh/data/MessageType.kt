/*
 * Lists the four message kinds: text, image, file and voice.
 */
package com.beldarex.mesh.data

enum class MessageType { TEXT, IMAGE, FILE, VOICE }
