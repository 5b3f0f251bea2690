// Stand-in for the BLE plug-in's controller (a Flutter plug-in, not served): the three reply
// handlers, each answering the Flutter result from its request and the outcome.
package com.signify.hue.flutterreactiveble

import io.flutter.plugin.common.MethodChannel

class PluginController {
    companion object {
        @JvmStatic
        fun p(
            result: MethodChannel.Result,
            controller: PluginController,
            request: ProtobufModel.ChangeConnectionPriorityRequest,
            error: Throwable?,
        ) = reply(result, request.deviceId, error, mapOf("priority" to request.priority))

        @JvmStatic
        fun y(
            result: MethodChannel.Result,
            controller: PluginController,
            request: ProtobufModel.DiscoverServicesRequest,
            services: d2.v?,
        ) = if (services == null) {
            result.error("discover_services_failed", "No services for ${request.deviceId}", null)
        } else {
            result.success(mapOf("deviceId" to request.deviceId, "services" to services.services))
        }

        @JvmStatic
        fun s(
            result: MethodChannel.Result,
            controller: PluginController,
            request: ProtobufModel.NegotiateMtuRequest,
            error: Throwable?,
        ) = reply(result, request.deviceId, error, mapOf("mtuSize" to request.mtuSize))

        /**
         * Replies through Flutter with a map, or with result.error when the request failed, unlike
         * the real plug-in, which answers with protobuf message bytes.
         */
        private fun reply(result: MethodChannel.Result, deviceId: String, error: Throwable?, extra: Map<String, Any>) {
            if (error != null) {
                result.error("ble_request_failed", error.message, deviceId)
            } else {
                result.success(mapOf("deviceId" to deviceId) + extra)
            }
        }
    }
}
