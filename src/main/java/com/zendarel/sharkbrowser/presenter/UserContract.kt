/*
 * Declares the user presenter and its view. The presenter loads a user from a string parameter map
 * and submits a form of eight string fields. The view shows loading state, user data or a user
 * map, errors and warnings.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.UserData

class UserContract {

    interface Presenter {
        fun loadUser(params: MutableMap<String, String>)

        fun submitForm(
                UID: String,
                GID: String,
                request: String,
                retcode: String,
                ram: String,
                processor: String,
                device: String,
                apkversion: String
        )
    }

    interface View {

        fun showLoading()
        fun showUserData(userData: UserData)

        fun showUserMap(userMap: Map<String, String>)

        fun showError(status: String, msg: String)

        fun showWarning(status: String, msg: String)

        fun hideLoading()
    }
}
