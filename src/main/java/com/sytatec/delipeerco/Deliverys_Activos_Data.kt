/*
 * Holds one active delivery; the adapter shows every field except fecha.
 */
package com.sytatec.delipeerco

data class Deliverys_Activos_Data(
    val id : String,
    val fecha : String,
    val hora : String,
    val estado_pedido : String
)
