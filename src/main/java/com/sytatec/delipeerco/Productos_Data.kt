/*
 * Holds one product's fields, all as String, which Productos_Custom_Adapter copies unchanged into
 * a card's text views and photo load.
 */
package com.sytatec.delipeerco

data class Productos_Data(val id: String,
                          val nombre: String,
                          val precio: String,
                          val disponible: String,
                          val foto: String,
                          val simbolo_moneda: String,
                          val descripcion: String
)
