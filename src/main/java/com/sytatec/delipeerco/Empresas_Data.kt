/*
 * Holds one business as strings. The adapter reads the id, name, description, address, logo and
 * photo.
 */
package com.sytatec.delipeerco

data class Empresas_Data(val id : String ,
                         val nombre_local : String,
                         val telefono : String,
                         val direccion : String,
                         val descripcion : String,
                         val logo: String,
                         val foto_producto: String,
                         val limite_pagina: String,
                         val simbolo_moneda: String
)
