/*
 * Single-method contract letting DeleteTableService clear each repository's table uniformly.
 */
package com.galrelia.smarthome.service.database

interface IDeleteTable {
    fun deleteTable()
}
