package com.ellera.stringcrypto;

import com.github.megatronking.stringfog.xor.StringFogImpl;

/**
 * Static holder for one shared StringFogImpl; the class is final and only exposes a static method.
 */
public final class StringDecoder {
    private static final StringFogImpl decoder = new StringFogImpl();

    /**
     * 使用 StringFog 的 XOR 实现解密字符串
     *
     * @param data 字节数组
     * @param key  密钥
     * @return 已解码的字符串
     */
    public static String decrypt(byte[] data, byte[] key) {
        // Delegates the XOR decryption with the same key to StringFog.
        return decoder.decrypt(data, key);
    }
}
