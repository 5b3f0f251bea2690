package app.palette.tasks

// The steps of one GATT run, in the order they are passed through.
enum class GattState {
    connecting,
    pairing,
    awaitingAuthenticationStatus,
    answeringAuthenticationStatus,
    sendingPowerOn,
    waitingForPowerOnConfirmation,
    sendingActionPackets,
}
