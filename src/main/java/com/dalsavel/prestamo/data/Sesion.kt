package com.dalsavel.prestamo.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Sesion {
    /**
     * This is Compose state, so readers recompose on change. Only iniciar and cerrar can write it.
     */
    var actual by mutableStateOf<Usuario?>(null)
        private set

    val esSuperAdmin: Boolean get() = actual?.rol == "SUPER_ADMIN"

    /**
     * El admin principal: un usuario con rol ADMIN designado como
     * "el admin dueño" del negocio. Le permite crear y administrar a otros
     * administradores aunque NO sea super admin.
     */
    var esAdminPrincipal: Boolean by mutableStateOf(false)
        private set

    /** ¿Puede aprobar a otros administradores? (SUPER_ADMIN o admin principal). */
    val apruebaAdmins: Boolean get() = esSuperAdmin || esAdminPrincipal

    /** ¿Puede administrar? (SUPER_ADMIN o ADMIN). */
    val esAdmin: Boolean get() = actual?.rol == "SUPER_ADMIN" || actual?.rol == "ADMIN"

    /**
     * Cobrador que todavía NO tiene zona asignada y no ve todas las zonas.
     */
    val esCobradorSinZona: Boolean
        get() = actual?.rol == "COBRADOR" && actual?.zonaId == null && actual?.verTodasZonas != true

    /**
     * Qué roles puede crear quien está en sesión:
     *  • SUPER_ADMIN o admin principal → puede crear ADMIN y COBRADOR.
     *  • Otro ADMIN → solo puede crear COBRADOR.
     *  • COBRADOR → no crea a nadie.
     */
    val rolesAsignables: List<String>
        get() = when {
            // Order matters here. A principal admin also satisfies esAdmin, so apruebaAdmins must
            // be tested first.
            apruebaAdmins -> listOf("ADMIN", "COBRADOR")
            esAdmin -> listOf("COBRADOR")
            else -> emptyList()
        }

    /**
     * ¿Puede la sesión actual administrar a un usuario
     * con [rolObjetivo]? El jefe total puede con todos; el admin principal puede con
     * los administradores y los cobradores; los demás admins, solo con cobradores;
     * los cobradores no administran a nadie.
     */
    fun puedeAdministrar(rolObjetivo: String): Boolean =
        when {
            // SUPER_ADMIN gets true for any rolObjetivo, including unrecognised strings.
            actual?.rol == "SUPER_ADMIN" -> true
            actual?.rol == "ADMIN" ->
                rolObjetivo == "COBRADOR" || (esAdminPrincipal && rolObjetivo == "ADMIN")
            else -> false
        }

    /**
     * Filtro de zona efectivo según el rol y *lo que el admin elija*. Los administradores
     * pueden ver TODAS las zonas o una sola, así que respetan su selección directamente
     * (null = todas). Los cobradores con visibilidad global pueden elegir cualquier zona
     * o todas. Un cobrador de zona solo ve la suya. Un cobrador sin zona no ve nada (-1).
     */
    fun zonaEfectiva(seleccion: Long?): Long? {
        // With no one signed in, the selection passes through unchanged.
        val u = actual ?: return seleccion
        if (u.rol == "COBRADOR" && !u.verTodasZonas) {
            // This returns -1 instead of null because null means every zone to callers.
            return if (u.zonaId == null) -1L else u.zonaId
        }
        return seleccion
    }

    /**
     * ¿Puede ver los datos de un cliente con [zonaCliente]?
     * Un cobrador de zona solo ve lo suyo; los demás ven todo.
     */
    fun puedeVerZona(zonaCliente: Long?): Boolean {
        // For a cobrador without a zone, the effective value is -1. A client whose zone is null
        // therefore compares unequal and is hidden.
        val permitida = zonaEfectiva(null) ?: return true  // global → todo
        return zonaCliente == permitida
    }

    /** ¿Puede elegir con libertad la zona que está viendo? (admin o global). */
    val puedeElegirZona: Boolean get() = esAdmin || (actual?.rol == "COBRADOR" && actual?.verTodasZonas == true)

    /**
     * By default the principal-admin flag carries over only when the same user id signs in again.
     * Switching to another user drops it.
     */
    fun iniciar(usuario: Usuario, adminPrincipal: Boolean = esAdminPrincipal && actual?.id == usuario.id) {
        actual = usuario
        // The flag is forced off for any role other than ADMIN, even when true is passed.
        esAdminPrincipal = adminPrincipal && usuario.rol == "ADMIN"
    }

    fun cerrar() {
        // Both values are reset here, so a later iniciar with the default argument starts without
        // principal rights.
        actual = null
        esAdminPrincipal = false
    }
}
