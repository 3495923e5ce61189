package kotlinx.serialization.cbor

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encoding.Decoder

@ExperimentalSerializationApi
interface CborDecoder : Decoder {
    /**
     * The Cbor instance running this decode, whose settings it follows.
     */
    val cbor: Cbor
}
