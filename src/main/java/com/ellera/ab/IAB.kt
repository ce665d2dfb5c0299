/*
 * Contract for a feature-flag source. Each lookup takes a flag name and a switch between global
 * and per-user scope, and the typed getters take a fallback value.
 */
package com.ellera.ab

interface IAB {

    // 方法定义：是否启用
    fun isABEnabled(name: String, global: Boolean): Boolean

    // 方法定义：获取字符串类型的值
    fun getABString(name: String, defaultValue: String?, global: Boolean): String?

    // 方法定义：获取整数类型的值
    fun getABInt(name: String, defaultValue: Int, global: Boolean): Int

    // 方法定义：获取长整数类型的值
    fun getABLong(name: String, defaultValue: Long, global: Boolean): Long

    // 方法定义：获取浮点数类型的值
    fun getABFloat(name: String, defaultValue: Float, global: Boolean): Float

    // 方法定义：获取布尔类型的值
    fun getABBoolean(name: String, defaultValue: Boolean, global: Boolean): Boolean

    /**
     * Supplies attributes used for per-user evaluation.
     */
    fun setProfile(values: Map<String, Any>)

    fun destroy()
}
