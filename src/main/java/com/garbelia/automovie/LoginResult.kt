/*
 * Outcome of a login: success, wrong credentials, or error.
 */
package com.garbelia.automovie

sealed class LoginResult {
    data class Ok(val username: String, val role: String) : LoginResult()
    object BadCredentials : LoginResult()
    data class Error(val msg: String) : LoginResult()
}
