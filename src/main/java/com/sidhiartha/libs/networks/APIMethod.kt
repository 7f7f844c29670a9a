/*
 * HTTP verbs for BaseAPI calls; execute sends the constant's name as the request method.
 */
package com.sidhiartha.libs.networks

enum class APIMethod {
    POST
}
