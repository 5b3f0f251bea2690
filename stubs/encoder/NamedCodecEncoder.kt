// Stand-in for a recording library's encoder (not served under this name): a codec chosen by name.
package encoder

import android.media.MediaFormat
import app.widget.WidgetHelper
import events.EncoderListener
import record.RecordConfig

class NamedCodecEncoder(
    val config: RecordConfig,
    val helper: WidgetHelper,
    val format: MediaFormat,
    val listener: EncoderListener,
    val codecName: String,
)
