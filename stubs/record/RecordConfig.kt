// Stand-in for a recording library's settings (not served under this name).
package record

data class RecordConfig(val bitRate: Int, val sampleRate: Int, val numChannels: Int)
