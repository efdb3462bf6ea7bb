/*
 * Base query text that reads cierres rows with their collector's name, using 'Sin nombre' when no
 * usuario row matches.
 */
package com.dalsavel.prestamo.data

private const val SQL_FILA = """
    SELECT c.id AS id, COALESCE(u.nombre, 'Sin nombre') AS cobrador, c.fin AS fin,
           c.esperado AS esperado, c.contado AS contado, c.diferencia AS diferencia, c.estado AS estado
    FROM cierres c
    LEFT JOIN usuarios u ON u.id = c.cobradorId
"""
