/*
 * Holds a server reply's message code and text, plus a flag asking the caller to end the flow. The
 * two-argument constructor leaves that flag false.
 */
package app.network

class ApiResponse {
    var messageCode: String
    var messageText: String
    var triggerTermination: Boolean = false

    constructor(messageCode: String, messageText: String) {
        this.messageCode = messageCode
        this.messageText = messageText
    }

    constructor(messageCode: String, messageText: String, triggerTermination: Boolean) : this(messageCode, messageText) {
        this.triggerTermination = triggerTermination
    }

    override fun toString(): String {
        return "APIResponse(messageCode='$messageCode', messageText='$messageText', triggerTermination=$triggerTermination)"
    }
}
