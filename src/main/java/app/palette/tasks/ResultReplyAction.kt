package app.palette.tasks

// Hands a result on by kind: kind 1 reports a BLE run's Boolean outcome to its BleExecutionTask.
class ResultReplyAction(
    private val kind: Int,
    private val payload: Any?,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        check(kind == 1) { "Unknown reply kind: $kind" }
        (payload as BleExecutionTask).invoke(value as Boolean)
        return Unit
    }
}
