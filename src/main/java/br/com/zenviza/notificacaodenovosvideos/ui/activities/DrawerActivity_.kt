package br.com.zenviza.notificacaodenovosvideos.ui.activities

import android.os.Bundle
import br.com.zenviza.notificacaodenovosvideos.R

/** The launcher: the drawer screen with its toolbar and banner. */
class DrawerActivity_ : DrawerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawer)
        toolbar = findViewById(R.id.toolbar)
        ads = findViewById(R.id.ads)
        initialize()
    }
}
