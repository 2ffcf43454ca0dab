package via.rider.frontend.entity.auth

/** The signed-in rider's credentials, sent with every backend call. */
class WhoAmI(val id: Long)
