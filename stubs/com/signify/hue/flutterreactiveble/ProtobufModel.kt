// Stand-in for the BLE plug-in's protobuf messages (a Flutter plug-in, not served): the three
// requests whose replies the widget code hands on.
package com.signify.hue.flutterreactiveble

class ProtobufModel {
    class ChangeConnectionPriorityRequest(val deviceId: String, val priority: Int)

    class DiscoverServicesRequest(val deviceId: String)

    class NegotiateMtuRequest(val deviceId: String, val mtuSize: Int)
}
