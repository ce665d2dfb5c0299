// Example of a caller: sets up AB over FlagsmithAB, reads each kind of value for the environment
// and for one user, then decrypts a string. Run it against the Flagsmith stand-in (see README).
package example

import com.ellera.ab.AB
import com.ellera.ab.impl.FlagsmithAB
import com.ellera.stringcrypto.StringDecoder
import com.github.megatronking.stringfog.xor.StringFogImpl
import kotlin.system.exitProcess

data class Theme(val color: String = "none", val size: Int = 0)

fun main(args: Array<String>) {
    /**
     * args[0] is the API base URL, such as the one the stub prints; without it this throws.
     */
    AB.init(FlagsmithAB("stub-env-key", "user-1", args[0]), true)
    AB.setProfile(mapOf("plan" to "premium"))
    /**
     * true reads the environment flags, false the flags of user-1 with the plan trait applied.
     */
    for (global in listOf(true, false)) {
        AB.getABString("banner_text", null, global)
        AB.getABInt("max_items", 0, global)
        AB.getABLong("cache_ttl", 0L, global)
        AB.getABFloat("discount_rate", 0f, global)
        AB.getABBoolean("dark_mode", false, global)
        println("getABJson(theme, global: $global)=" + AB.getABJson("theme", Theme(), global))
    }
    AB.destroy()
    val key = "example-key".toByteArray()
    println("StringDecoder.decrypt=" + StringDecoder.decrypt(StringFogImpl().encrypt("Grüße, 世界", key), key))
    exitProcess(0) // destroy() leaves the Flagsmith client's request threads running
}
