package app.palette.tasks

// GattCallbackImpl branches on these ordinals, so the order is fixed.
enum class GattState {
    connecting,
    pairing,
    awaitingAuthenticationStatus,
    answeringAuthenticationStatus,
    sendingPowerOn,
    waitingForPowerOnConfirmation,
    sendingActionPackets,
}
