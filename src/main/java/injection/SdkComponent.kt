package injection

import api.ApiOperator
import com.galtatix.mms.services.FirebaseInstanceIDService

/**
 * Hand-written component: fills the service's @Inject fields.
 */
class SdkComponent {

    fun inject(service: FirebaseInstanceIDService) {
        service.apiOperator = ApiOperator()
    }
}
