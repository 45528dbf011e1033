/*
 * On each new messaging token, injects apiOperator and passes the token, with the application
 * context, to its registerToken; message display is inherited from the parent service.
 */
package com.galtatix.mms.services

import api.ApiOperator
import app.registration.MeterDialogFragment
import javax.inject.Inject

class FirebaseInstanceIDService : FirebaseMessagingService() {

    @Inject
    lateinit var apiOperator: ApiOperator

    override fun onNewToken(refreshedToken: String) {
        "Refreshed token: $refreshedToken"
        // Injection must run first: apiOperator is lateinit, so reading it before inject throws
        // UninitializedPropertyAccessException.
        MeterDialogFragment.getInstance().component.inject(this)

        apiOperator.registerToken(applicationContext, refreshedToken)

    }
}
