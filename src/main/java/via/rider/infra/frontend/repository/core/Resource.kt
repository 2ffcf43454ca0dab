/*
 * Each factory sets only the fields its status uses: SUCCESS carries data, ERROR the error,
 * LOADING neither. The private constructor keeps any other combination out.
 */
package via.rider.infra.frontend.repository.core

import via.rider.infra.frontend.error.APIError

/** The state of a load: in progress, done with its data, or failed with its error. */
class Resource<T> private constructor(val status: Status, val data: T?, val error: APIError?) {
    enum class Status { SUCCESS, ERROR, LOADING }

    companion object {
        @JvmStatic fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)
        @JvmStatic fun <T> error(error: APIError): Resource<T> = Resource(Status.ERROR, null, error)
        @JvmStatic fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)
    }
}
