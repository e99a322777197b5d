package app.api

import android.content.Context

/**
 * Stand-in for the API client set-up CcmdApplication runs at start (its source is not in the
 * project). The API calls themselves go through DataLoader and MemberRequests, which set
 * themselves up; nothing is done here.
 */
class ApiBootstrap {
    fun init(context: Context) {
    }

    companion object {
        val instance = ApiBootstrap()
    }
}
