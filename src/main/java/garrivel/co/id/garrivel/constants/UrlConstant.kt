/*
 * Site root used by the WebView and the notification API, plus the consumer key and secret for API
 * calls.
 */
package garrivel.co.id.garrivel.constants

const val BaseUrl = "https://shop.example/"
const val ConsumerKey = "YOUR_CONSUMER_KEY"
const val ConsumerSecret = "YOUR_CONSUMER_SECRET"
