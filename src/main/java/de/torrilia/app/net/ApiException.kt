package de.torrilia.app.net

/**
 * A refused or failed server call; httpStatus is null when the answer carried no status to report.
 */
class ApiException(message: String, val httpStatus: Int? = null) : Exception(message) {
    /** 401: the token is unknown; 404 and 410: its game no longer exists. */
    val isInvalidSession: Boolean get() = httpStatus == 401 || httpStatus == 404 || httpStatus == 410
}
