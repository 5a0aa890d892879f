package unnamed

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.norvenia.photolab.fragments.WebTabFragment

/** The web tab's Facebook sign-in: the page gets the token and permissions, or an empty result. */
class LoginCallback(private val fragment: WebTabFragment) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        WebTabFragment.notifyPermissionsResult(fragment, result.accessToken)
    }

    override fun onCancel() {
        WebTabFragment.notifyPermissionsResult(fragment, null)
    }

    override fun onError(error: FacebookException) {
        WebTabFragment.notifyPermissionsResult(fragment, null)
    }
}
