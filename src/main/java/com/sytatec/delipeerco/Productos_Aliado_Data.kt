package com.sytatec.delipeerco

//VARIABLES CON LOS DATOS A MOSTAR
data class Productos_Aliado_Data (val id: String, val id_aliado: String, val nombre: String, val descripcion: String, val precio: String,
                                  val simbolo_moneda: String, val foto: String, val cantidadcarrito: String, val totalitem: String)
