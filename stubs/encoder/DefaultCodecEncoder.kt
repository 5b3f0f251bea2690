// Stand-in for a recording library's encoder (not served under this name): the platform's
// default codec for the format.
package encoder

import android.media.MediaFormat
import app.widget.WidgetHelper
import events.EncoderListener
import record.RecordConfig

class DefaultCodecEncoder(
    val config: RecordConfig,
    val helper: WidgetHelper,
    val format: MediaFormat,
    val listener: EncoderListener,
)
