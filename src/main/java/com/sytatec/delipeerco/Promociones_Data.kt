/*
 * Holds one promotion as plain strings, covering the product, its price and currency symbol, and
 * the shop offering it.
 */
package com.sytatec.delipeerco

data class Promociones_Data(
    val id: String,
    val id_aliado: String,
    val foto: String,
    val nombre_producto: String,
    val precio: String,
    val nombre_local: String,
    val direccion: String,
    val telefono: String,
    val logo: String,
    val simbolo_moneda: String,
)
