package com.sytatec.delipeerco

//VARIABLES CON LOS DATOS A MOSTAR
data class Pedidos_Aliado_Data (val id: String, val fecha: String, val hora: String, val estado: String, val costo: String, val driver: String)
