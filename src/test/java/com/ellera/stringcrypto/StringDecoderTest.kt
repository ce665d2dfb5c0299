/*
 * Checks that StringDecoder.decrypt, given the same key, reverses StringFogImpl's encryption of
 * text with non-ASCII characters.
 */
package com.ellera.stringcrypto

import com.github.megatronking.stringfog.xor.StringFogImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StringDecoderTest {
    @Test
    fun decryptsWhatStringFogEncrypted() {
        val key = "secret".toByteArray()
        assertEquals("Grüße, 世界", StringDecoder.decrypt(StringFogImpl().encrypt("Grüße, 世界", key), key))
    }
}
