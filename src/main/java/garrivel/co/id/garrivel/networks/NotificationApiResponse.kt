/*
 * Response model for the registration call. status defaults to false.
 */
package garrivel.co.id.garrivel.networks

data class NotificationApiResponse(var status : Boolean = false)
