package via.rider.frontend.entity.support

/** One thing that the rider can ask support to do about a ride. */
class SupportAction(val id: String?, val title: String?)
