package br.com.zenviza.notificacaodenovosvideos.model

import com.activeandroid.Model

/** The signed-in Google account and its OAuth token. */
class User : Model() {
    var email: String? = null
    var key: String? = null
}
