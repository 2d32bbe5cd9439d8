package dao

import br.com.zenviza.notificacaodenovosvideos.model.User
import com.activeandroid.query.Select

object UserDao {
    /** The stored signed-in user, or null. */
    fun getUser() = Select().from(User::class.java).executeSingle<User>()
}
