package filemanger.manager.iostudio.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * BaseActivity with a main-thread coroutine scope that is cancelled when the activity is destroyed.
 */
abstract class BaseKtActivity : BaseActivity(), CoroutineScope by MainScope() {

    fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
