package via.rider.infra.frontend.error

/** A failed backend call, with the server's message when it gave one. */
class APIError(message: String?) : Exception(message)
