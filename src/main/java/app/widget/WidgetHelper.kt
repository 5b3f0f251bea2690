/*
 * Groups helpers for several unrelated jobs. One is an abstract base that picks a MediaCodec
 * encoder for a RecordConfig and adjusts the MediaFormat until an encoder accepts it. The others
 * are static helpers for protobuf wire-format and UTF-8 decoding, emoji metadata lookup, raw
 * duration values, app-locale persistence, location maps, permission checks and stream copying.
 * The protobuf readers return the next read position and leave the decoded value in a field of the
 * shared helper argument, so a caller must read that field before the next call overwrites it. The
 * widget helpers share the "HomeWidgetPreferences" preferences: finishWidgetRun clears the
 * per-widget running keys and can record a failure, then updateWidgetByProvider chooses a size and
 * renderWidget rebuilds the RemoteViews from the stored JSON config, devices and scenes.
 */
package app.widget

import android.app.AppOpsManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.util.Xml
import android.view.View
import android.widget.RemoteViews
import callback.StateCallback
import com.google.protobuf.H_2
import com.google.protobuf.O_2
import com.google.protobuf.S
import com.google.protobuf.f_2
import com.google.protobuf.k0_2
import com.google.protobuf.t0_2
import com.google.protobuf.w0_2
import com.velvolor.Velvolor.R
import com.velvolor.Velvolor.VelvoLorWidgetLargeProvider
import com.velvolor.Velvolor.VelvoLorWidgetMediumProvider
import com.velvolor.Velvolor.VelvoLorWidgetProvider
import compat.DeviceIdHelper
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import emoji.MetadataList
import encoder.DefaultCodecEncoder
import encoder.NamedCodecEncoder
import events.EncoderListener
import exif.ByteOrderedDataInputStream
import exif.ByteOrderedDataOutputStream
import fonts.FontHandle
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Objects
import java.util.Random
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher
import java.util.regex.Pattern
import keys.KeyUtils
import kotlin.math.abs
import kotlin.math.min
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import io.reactivex.internal.functions.ObjectHelper
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import owners.ViewTreeOwner
import platform.PlatformVersion
import preferences.PreferenceKey
import record.RecordConfig
import recycler.LayoutManager
import recycler.OrientationHelper
import recycler.RecyclerLayoutParams
import recycler.RecyclerState
import reflection.ReflectiveMethods
import resources.ResourceManagerInternal
import io.reactivex.exceptions.ProtocolViolationException
import timeout.TimeoutNode
import utf8.Utf8Utils
import version.Version
import app.palette.tasks.DeferredWidgetTask
import widget.WidgetLayoutSpec
import app.palette.tasks.WidgetSize

/**
 * Subclasses supply the format hooks (createMediaFormat, mimeType, isSoftwareOnly) and the UTF-8
 * and text hooks, while createEncoder and the fallback check share one codec search.
 */
abstract class WidgetHelper : StateCallback {

    abstract fun compareUtf8(
        bytes: ByteArray,
        index: Int,
        expected: Int,
    ): Int

    /**
     * A zero result from compareUtf8 is the only match; any nonzero result, of either sign, is a
     * mismatch.
     */
    open fun matchesAt(bytes: ByteArray, index: Int, expected: Int): Boolean {
        return compareUtf8(bytes, index, expected) == 0
    }

    /**
     * Both StateCallback callbacks do nothing here, so a subclass that needs start or stop
     * handling must override them.
     */
    override fun onStart() {}
    override fun onStop() {}
    abstract fun decodeString(bytes: ByteArray, index: Int, size: Int): String

    @Throws(S::class)
    abstract fun decodeUtf8Fallback(
        index: Int,
        buffer: ByteBuffer,
        size: Int,
    ): String

    abstract fun encodeUtf8(
        text: String,
        out: ByteArray,
        offset: Int,
        length: Int,
    ): Int

    @Throws(IOException::class, IllegalAccessException::class)
    abstract fun openFontByName(name: String): FontHandle

    abstract fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun createMediaFormat(config: RecordConfig): MediaFormat

    abstract fun mimeType(): String

    abstract fun isHardwareEncoderPreferred(): Boolean

    abstract fun isSoftwareOnly(): Boolean

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun wrapTransformationMethod(method: TransformationMethod?): TransformationMethod?

    @Throws(Exception::class)
    open fun createEncoder(config: RecordConfig, listener: EncoderListener): Pair<Any, MediaFormat> {
        // The same format instance goes to every capability check, and
        // isFormatSupportedWithFallback may rewrite its bitrate, sample rate and channel count. A
        // later codec is therefore tested against values already adjusted for an earlier one, and
        // the returned format carries every adjustment made.
        val format = createMediaFormat(config)
        // Software-only subclasses skip the codec search and get DefaultCodecEncoder with the
        // format exactly as createMediaFormat built it.
        if (isSoftwareOnly()) {
            return Pair(DefaultCodecEncoder(config, this, format, listener), format)
        }
        var codecName: String? = null
        // The scan stops at the first encoder that accepts the format, so the order of the system
        // codec list decides which codec wins when several qualify.
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder) {
                try {
                    val capabilities = info.getCapabilitiesForType(mimeType())
                    if (capabilities != null && isFormatSupportedWithFallback(capabilities, config, format)) {
                        codecName = info.name
                        break
                    }
                } catch (e: IllegalArgumentException) {
                    // The codec does not handle this MIME type.
                }
            }
        }
        // Reached only when no encoder accepted the format even after fallback; the message prints
        // the format as last adjusted.
        if (codecName == null) {
            throw Exception("No codec found for given config $format. You should try with other values.")
        }
        // The chosen codec's name goes to NamedCodecEncoder together with the same format instance
        // the successful check used.
        return Pair(NamedCodecEncoder(config, this, format, listener, codecName), format)
    }

    /**
     * Returns true at once, leaving the format untouched, when the codec accepts it. Otherwise,
     * for an audio codec, it moves bitrate, sample rate and channel count to the nearest supported
     * values and checks again. A codec with no audio capabilities is re-checked against the
     * unchanged format.
     */
    open fun isFormatSupportedWithFallback(
        codecCapabilities: MediaCodecInfo.CodecCapabilities,
        config: RecordConfig,
        mediaFormat: MediaFormat,
    ): Boolean {
        if (!codecCapabilities.isFormatSupported(mediaFormat)) {
            val audioCapabilities = codecCapabilities.audioCapabilities
            if (audioCapabilities != null) {
                val bitrateRange = audioCapabilities.bitrateRange
                // Clamps the requested bitrate into the codec's range. For example, with a range
                // of 32000..320000, a request of 500000 becomes 320000, 16000 becomes 32000, and
                // 128000 stays as it is.
                val targetBitrate =
                if (bitrateRange.lower > config.bitRate) {
                    bitrateRange.lower
                } else if (bitrateRange.upper < config.bitRate) {
                    bitrateRange.upper
                } else {
                    config.bitRate
                }

                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate)
                // The supported sample-rate list is null when the codec declares rate ranges
                // instead of discrete rates; the requested rate is then left as it is.
                if (audioCapabilities.supportedSampleRates != null) {
                    val targetSampleRate =
                    findClosestSupportedValue(
                        audioCapabilities.supportedSampleRates,
                        config.sampleRate,
                    )
                    // Goes through the open setSampleRate, so a subclass that overrides it also
                    // changes how the fallback rate is written.
                    setSampleRate(mediaFormat, targetSampleRate)
                }
                // Only two candidates are offered, mono and the codec's maximum input count. With
                // a maximum of 6, a request of 2 gives diffs of 1 and 4 and ends up as 1, not 2;
                // with a maximum of 2, a request of 6 becomes 2.
                val targetChannels =
                findClosestSupportedValue(
                    intArrayOf(1,
                        audioCapabilities.getMaxInputChannelCount()),
                    config.numChannels,
                )
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, targetChannels)

            }
            // The second check decides the result, and the adjusted values stay on mediaFormat
            // even when it fails.
            return codecCapabilities.isFormatSupported(mediaFormat)
        }
        return true
    }

    open fun setChannelMask(mediaFormat: MediaFormat, channelMask: Int) {
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask)
    }

    /**
     * An open hook so subclasses can change how the sample rate is stored; the fallback path calls
     * it instead of writing the key directly.
     */
    open fun setSampleRate(mediaFormat: MediaFormat, sampleRate: Int) {
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
    }

    companion object {
        /**
         * Decodes size UTF-8 bytes starting at index in buffer, using absolute gets so the
         * buffer's position is not moved. A sequence cut off by the end of the range throws the
         * exception built by S.b().
         */
        @JvmStatic
        @Throws(S::class)
        fun decodeUtf8(index: Int, buffer: ByteBuffer, size: Int): String {
            // ORing index, size and the bytes left after the range gives a negative result when
            // any one of them is negative. For example, with limit 10, index 8 and size 4, the
            // bytes left are -2, so it throws.
            if ((index or size or buffer.limit() - index - size) < 0) {
                throw ArrayIndexOutOfBoundsException(
                    String.format("buffer limit=%d, index=%d, limit=%d", buffer.limit(), index, size)
                )
            } else {
                var curIdx = index
                val lim = index + size
                // Each 1-, 2- or 3-byte sequence yields one char and each 4-byte sequence yields
                // two, so size chars is always enough room.
                val ch = CharArray(size)
                var i = 0

                var byte0: Byte
                // This fast path copies leading ASCII bytes, which are non-negative as signed
                // bytes, until the first byte with the high bit set.
                while (curIdx < lim) {
                    byte0 = buffer[curIdx]
                    if (byte0 < 0) {
                        break
                    }

                    ++curIdx
                    ch[i++] = byte0.toInt().toChar()
                }

                // A byte that has already been consumed here decides the sequence length; bounds
                // are checked before the continuation bytes are read.
                while (curIdx < lim) {
                    byte0 = buffer[curIdx++]
                    if (byte0 >= 0) {
                        ch[i++] = byte0.toInt().toChar()

                        // After one ASCII byte, the following ASCII run is copied in a tight loop
                        // instead of going back through the multibyte dispatch for each byte.
                        while (curIdx < lim) {
                            byte0 = buffer[curIdx]
                            if (byte0 < 0) {
                                break
                            }

                            ++curIdx
                            ch[i++] = byte0.toInt().toChar()
                        }
                    } else {
                        val byte1: Byte
                        val byte2: Byte
                        // As signed bytes, values below -32 are lead bytes 0x80..0xDF, those below
                        // -16 are 0xE0..0xEF, and the rest are 0xF0 and above.
                        if (byte0 < -32) {
                            // Two-byte sequence.
                            if (curIdx >= lim) {
                                throw S.b()
                            }

                            byte1 = buffer[curIdx++]
                            Utf8Utils.decode2(byte0, byte1, ch, i++)
                        } else if (byte0 < -16) {
                            // Three-byte sequence.
                            if (curIdx >= lim - 1) {
                                throw S.b()
                            }

                            byte1 = buffer[curIdx++]
                            byte2 = buffer[curIdx++]
                            Utf8Utils.decode3(byte0, byte1, byte2, ch, i++)
                        } else {
                            // Four-byte sequence, decoded into a surrogate pair.
                            if (curIdx >= lim - 2) {
                                throw S.b()
                            }

                            byte1 = buffer[curIdx++]
                            byte2 = buffer[curIdx++]
                            val byte3 = buffer[curIdx++]
                            Utf8Utils.decode4(byte0, byte1, byte2, byte3, ch, i++)
                            // The extra increment moves past the second char of the surrogate
                            // pair, so i counts UTF-16 units rather than code points.
                            ++i
                        }
                    }
                }

                // Only the first i chars are used, so the unused tail of the array left by
                // multibyte input is dropped.
                return String(ch, 0, i)
            }
        }

        /**
         * Reads a run of varint values that all carry the same tag, passing each one to intList.f.
         * The caller has already consumed the first tag, so the first value is read straight from
         * position. Returns the offset just past the last value consumed.
         */
        @JvmStatic
        fun parseRepeatedField(
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            list: O_2<*>,
            helper: f_2,
        ): Int {
            // A list that is not an H_2 fails here with ClassCastException before any bytes are
            // read.
            val intList = list as H_2

            var next = readVarint32(data, position, helper)
            intList.f(helper.b)
            while (next < limit) {
                val afterTag = readVarint32(data, next, helper)
                // When a different tag follows, next still points at that tag rather than at
                // afterTag, so the caller reads it again as the next field.
                if (tag != helper.b) {
                    break
                }
                next = readVarint32(data, afterTag, helper)
                intList.f(helper.b)
            }

            return next
        }

        /**
         * Returns the element nearest to value. Ties go to the earlier element, and an empty array
         * throws on data[0]. For example, [8000, 16000, 44100] with 22050 gives diffs of 14050,
         * 6050 and 22050, so the result is 16000.
         */
        @JvmStatic
        fun findClosestSupportedValue(data: IntArray, value: Int): Int {
            var index = 0
            var diff = abs(data[index] - value)

            for (i in 1 until data.size) {
                val currentDiff = abs(data[i] - value)
                if (currentDiff < diff) {
                    diff = currentDiff
                    index = i
                }
            }
            // Logs only when the requested value was not itself available.
            if (value != data[index]) {
                Log.d("a", "Available values: ${data.toList()}")
                Log.d("a", "Adjusted to: ${data[index]}")
            }
            return data[index]
        }

        /**
         * Stores the decoded value in helper.b and returns the offset after the varint. A single
         * byte below 0x80 is the whole value: 0x05 gives 5 and returns offset + 1.
         */
        @JvmStatic
        fun readVarint32(data: ByteArray, offset: Int, helper: f_2): Int {
            val firstByte = data[offset]
            if (firstByte >= 0) {
                helper.b = firstByte.toInt()
                return offset + 1
            }
            // The sign-extended first byte is passed on as is; the tail masks it down to its low
            // seven bits.
            return readVarint32Tail(firstByte.toInt(), data, offset + 1, helper)
        }

        @JvmStatic
        fun readVarint32Tail(firstByte: Int, data: ByteArray, position: Int, helper: f_2): Int {
            var value = firstByte and 0x7f
            var index = position
            var current = data[index++].toInt()
            if (current >= 0) {
                helper.b = value or (current shl 7)
                return index
            }
            value = value or ((current and 0x7f) shl 7)
            current = data[index++].toInt()
            if (current >= 0) {
                helper.b = value or (current shl 14)
                return index
            }
            value = value or ((current and 0x7f) shl 14)
            current = data[index++].toInt()
            if (current >= 0) {
                helper.b = value or (current shl 21)
                return index
            }
            value = value or ((current and 0x7f) shl 21)
            current = data[index++].toInt()
            if (current >= 0) {
                helper.b = value or (current shl 28)
                return index
            }
            // Bits of the fifth byte above bit 31 fall off the Int, so only the low 32 bits of a
            // longer value are kept.
            value = value or ((current and 0x7f) shl 28)
            // Skip the remaining bytes of an over-long varint.
            while (data[index++] < 0) {
            }
            helper.b = value
            return index
        }

        /**
         * Same seven-bits-per-byte scheme into a Long stored in helper.c, with no cap on the
         * number of bytes read. For example, 0x96 0x01 gives 22 or (1 shl 7) = 150.
         */
        @JvmStatic
        fun readVarint64(data: ByteArray, position: Int, helper: f_2): Int {
            var index = position + 1
            val first = data[position].toLong()
            if (first >= 0) {
                helper.c = first
                return index
            }
            var current = data[index++].toInt()
            // Once the first byte has its high bit set, the second byte is always read before the
            // loop tests for more.
            var result = (first and 127L) or ((current and 0x7f).toLong() shl 7)
            var shift = 7
            while (current < 0) {
                current = data[index].toInt()
                shift += 7
                result = result or ((current and 0x7f).toLong() shl shift)
                index++
            }
            helper.c = result
            return index
        }

        /**
         * Reads a varint length and then that many bytes. The length goes in helper.b, the value
         * built by k_2 goes in helper.d, and the result is the offset after the bytes. The bound
         * is checked against the whole array, not against any message limit.
         */
        @JvmStatic
        @Throws(S::class)
        fun readBytes(data: ByteArray, position: Int, helper: f_2): Int {
            val size = readVarint32(data, position, helper)
            if (helper.b < 0) {
                throw S.e()
            } else if (helper.b > data.size - size) {
                throw S.g()
            } else if (helper.b == 0) {
                // A zero length uses k_2.c instead of calling k_2.g with an empty range.
                helper.d = com.google.protobuf.k_2.c
                return size
            } else {
                helper.d = com.google.protobuf.k_2.g(data, size, helper.b)
                return size + helper.b
            }
        }

        /**
         * Little-endian. Each byte is masked with 255 before shifting, so sign extension of a
         * negative byte cannot set the high bits. The caller must make sure eight bytes remain.
         */
        @JvmStatic
        fun readFixed64(position: Int, data: ByteArray): Long {
            return (data[position].toLong() and 255L) or (data[position + 1].toLong() and 255L shl 8) or (data[position + 2].toLong() and 255L shl 16) or (data[position + 3].toLong() and 255L shl 24) or (data[position + 4].toLong() and 255L shl 32) or (data[position + 5].toLong() and 255L shl 40) or (data[position + 6].toLong() and 255L shl 48) or (data[position + 7].toLong() and 255L shl 56)
        }

        @JvmStatic
        fun readFixed32(position: Int, data: ByteArray): Int {
            // Little-endian with the same masking. For example, bytes 01 02 03 04 give 0x04030201.
            // The caller must make sure four bytes remain.
            return data[position].toInt() and 255 or (data[position + 1].toInt() and 255 shl 8) or (data[position + 2].toInt() and 255 shl 16) or (data[position + 3].toInt() and 255 shl 24)
        }

        /**
         * Dispatches on the wire type in the low three bits of tag and hands each decoded value to
         * unknownFields.f under the full tag. Returns the position after the field. Wire type 4
         * and types 6 and 7 reach the else branch and throw.
         */
        @JvmStatic
        @Throws(S::class)
        fun readUnknownField(
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            unknownFields: w0_2,
            helper: f_2,
        ): Int {
            // A tag whose field number (tag ushr 3) is zero is rejected before the wire type is
            // examined.
            if (tag ushr 3 == 0) {
                throw S.a()
            }
            when (tag and 7) {
                0 -> {
                    val next = readVarint64(data, position, helper)
                    unknownFields.f(tag, helper.c)
                    return next
                }

                1 -> {
                    unknownFields.f(tag, readFixed64(position, data))
                    // Fixed-width types advance by exactly 8 or 4 bytes, with no length prefix to
                    // read.
                    return position + 8
                }

                2 -> {
                    val next = readVarint32(data, position, helper)
                    val length = helper.b
                    if (length < 0) {
                        throw S.e()
                    } else if (length > data.size - next) {
                        throw S.g()
                    } else {
                        if (length == 0) {
                            unknownFields.f(tag, com.google.protobuf.k_2.c)
                        } else {
                            unknownFields.f(
                                tag,
                                com.google.protobuf.k_2.g(data, next, length),
                            )
                        }

                        return next + length
                    }
                }

                3 -> {
                    // Start group: read nested fields until the matching end-group tag.
                    val group = w0_2()
                    // Clears the wire-type bits and sets type 4. For example, tag 27 (field 3,
                    // type 3) gives 24 or 4 = 28, the matching end-group tag.
                    val endTag = tag and -8 or 4

                    var lastTag = 0
                    var next = position
                    // Nested fields, including inner groups, are read recursively into this
                    // group's own w0_2 instance until the end tag appears.
                    while (next < limit) {
                        next = readVarint32(data, next, helper)
                        lastTag = helper.b
                        if (lastTag == endTag) {
                            break
                        }

                        next =
                            readUnknownField(
                                lastTag,
                                data,
                                next,
                                limit,
                                group,
                                helper,
                            )
                    }

                    // The group is recorded only when its end tag was found within limit; running
                    // out of input first throws the exception built by S.f().
                    if (next <= limit && lastTag == endTag) {
                        unknownFields.f(tag, group)
                        return next
                    } else {
                        throw S.f()
                    }
                }

                5 -> {
                    unknownFields.f(tag, readFixed32(position, data))
                    return position + 4
                }

                else -> throw S.a()
            }
        }

        /**
         * Hands the work to the schema cast to k0_2, which fails with ClassCastException for any
         * other schema. Then it stores target in helper.d so callers find the parsed message where
         * the other readers leave their values.
         */
        @JvmStatic
        fun parseMessage(
            target: Any,
            schema: t0_2<Any>,
            data: ByteArray,
            offset: Int,
            limit: Int,
            endGroup: Int,
            helper: f_2,
        ): Int {
            val next =
                (schema as k0_2<Any>)
                    .G(target, data, offset, limit, endGroup, helper)
            helper.d = target
            return next
        }

        /**
         * The one-byte length case is read inline and longer lengths go through readVarint32Tail.
         * For example, a first byte of 0x03 parses the bytes at offset + 1 up to offset + 4 into
         * target with schema.h and returns offset + 4.
         */
        @JvmStatic
        @Throws(S::class)
        fun parseLengthPrefixedMessage(
            target: Any,
            schema: t0_2<Any>,
            data: ByteArray,
            offset: Int,
            limit: Int,
            helper: f_2,
        ): Int {
            var position = offset + 1
            var length = data[offset].toInt()
            if (length < 0) {
                position = readVarint32Tail(length, data, position, helper)
                length = helper.b
            }

            // The length must be non-negative and fit before limit. A varint that decodes to a
            // negative Int is rejected here.
            if (length >= 0 && length <= limit - position) {
                val endOffset = position + length
                schema.h(target, data, position, endOffset, helper)
                helper.d = target
                return endOffset
            } else {
                throw S.g()
            }
        }

        /**
         * Obtains an instance from schema.d() and fills it through parseMessage, bounded by
         * endGroup. It passes the instance to schema.b and leaves it in helper.d, then returns the
         * position parseMessage reached.
         */
        @JvmStatic
        fun parseGroup(
            schema: t0_2<Any>,
            data: ByteArray,
            position: Int,
            limit: Int,
            endGroup: Int,
            helper: f_2,
        ): Int {
            val message = schema.d()
            val next = parseMessage(message, schema, data, position, limit, endGroup, helper)
            schema.b(message)
            helper.d = message
            return next
        }

        /**
         * Reads consecutive length-prefixed messages that share tag and adds each one to list. The
         * first message's tag is already consumed. The loop stops at the first different tag and
         * returns the position of that tag, so the caller reads it as the next field.
         */
        @JvmStatic
        @Throws(S::class)
        fun parseMessageList(
            schema: t0_2<Any>,
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            list: O_2<Any>,
            helper: f_2,
        ): Int {
            val first = schema.d()
            var next = parseLengthPrefixedMessage(first, schema, data, position, limit, helper)
            schema.b(first)
            helper.d = first
            list.add(first)
            while (next < limit) {
                val afterTag = readVarint32(data, next, helper)
                if (tag != helper.b) {
                    break
                }
                val message = schema.d()
                next = parseLengthPrefixedMessage(message, schema, data, afterTag, limit, helper)
                schema.b(message)
                helper.d = message
                list.add(message)
            }
            return next
        }

        /**
         * Blank or null input gives null. "2.10.4-rc1" becomes Version(2, "rc1", 10, 4), with the
         * pre-release part passed second, and a missing suffix becomes "". The pattern needs all
         * three numeric parts, so "2.10" does not match and gives null. A part too large for Int,
         * such as 99999999999, throws NumberFormatException instead of returning null.
         */
        @JvmStatic
        fun parseVersion(sdkVersionString: String?): Version? {
            if (sdkVersionString != null && !sdkVersionString.isBlank()) {
                val pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
                val matcher: Matcher = pattern.matcher(sdkVersionString)
                return if (matcher.matches()) {
                    val major = matcher.group(1)?.toInt() ?: return null
                    val minor = matcher.group(2)?.toInt() ?: return null
                    val bugfix = matcher.group(3)?.toInt() ?: return null
                    val preRelease = if (matcher.group(4) != null) matcher.group(4) else ""
                    Version(major, preRelease, minor, bugfix)
                } else {
                    null
                }
            } else {
                return null
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readEmojiMetadata(byteBuffer: MappedByteBuffer): MetadataList {
            // The duplicate has its own position and byte order, so the caller's buffer keeps its
            // position even though fileView is moved and switched to little-endian below.
            val fileView = byteBuffer.duplicate()
            fileView.order(ByteOrder.BIG_ENDIAN)

            // Skips a 4-byte header and reads the record count as an unsigned 16-bit value. More
            // than 100 records is treated as unreadable.
            fileView.position(fileView.position() + 4)
            val metadataListSize = fileView.short.toInt() and 65535
            if (metadataListSize > 100) {
                throw IOException("Cannot read metadata.")
            }

            // Skips 6 more bytes to the first record. Each record takes 16 bytes: tag, 4 skipped
            // bytes, a 32-bit offset and 4 more skipped bytes.
            fileView.position(fileView.position() + 6)
            var metaTableOffset: Long = -1
            var i = 0
            while (i < metadataListSize) {
                val tag = fileView.int
                fileView.position(fileView.position() + 4)

                // Masking with 4294967295 keeps the offset unsigned; a stored int of -1 becomes
                // 4294967295 instead of a negative offset.
                val offset = (fileView.int.toLong() and 4294967295L)
                fileView.position(fileView.position() + 4)
                if (1835365473 == tag) {
                    metaTableOffset = offset
                    break
                }

                i++
            }

            if (metaTableOffset == -1L) {
                throw IOException("Cannot read metadata.")
            }
            // This relative move lands exactly on metaTableOffset, so it acts as an absolute seek
            // as long as the offset fits in an Int.
            val diff = (metaTableOffset - fileView.position()).toInt()
            fileView.position(fileView.position() + diff)

            // Skips 12 bytes, then reads an unsigned group count. Each 12-byte entry holds a tag,
            // an offset relative to metaTableOffset and one int that is read only to skip it.
            fileView.position(fileView.position() + 12)
            val groupCount = (fileView.int.toLong() and 4294967295L)

            for (group in 0 until groupCount) {
                val tag = fileView.int
                val offset = fileView.int.toLong() and 4294967295L
                fileView.int
                if (1164798569 == tag || 1701669481 == tag) {
                    fileView.position((metaTableOffset + offset).toInt())
                    val metadata = MetadataList()
                    // Only the data from here on is little-endian. fileView itself is handed to
                    // MetadataList, so later reads through it also use little-endian.
                    fileView.order(ByteOrder.LITTLE_ENDIAN)

                    // The int at the data start is a relative offset to the root table, and the
                    // signed int stored at the table is subtracted to find the vtable. For
                    // example, at position 1000 a stored 12 puts the table at 1012, and a stored 8
                    // there puts the vtable at 1004.
                    val tableOffset = fileView.getInt(fileView.position())
                    val metadataTableOffset = fileView.position() + tableOffset

                    val vtableOffset: Int =
                        metadataTableOffset - fileView.getInt(metadataTableOffset)
                    metadata.bb = fileView
                    metadata.bbPos = metadataTableOffset
                    metadata.vtableStart = vtableOffset
                    metadata.vtableSize = metadata.bb.getShort(vtableOffset).toInt()
                    return metadata
                }
            }

            // Reached when no group entry carries either accepted tag.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun createNamed(name: String): PreferenceKey {
            return PreferenceKey(name)
        }

        /** Adds two raw duration values; an infinite operand dominates the result. */
        @JvmStatic
        fun saturatedAdd(a: Long, b: Long): Long {
            // When both operands are finite, their plain sum goes through n4.b_2.h.
            if (a != MAX_RAW_VALUE && a != -MAX_RAW_VALUE) {
                if (b != MAX_RAW_VALUE && b != -MAX_RAW_VALUE) {
                    return n4.b_2.h(a + b)
                }
                // A finite a plus an infinite b gives b unchanged, whatever a is.
                return b
            }
            // An infinite a wins when b is finite or is an infinity of the same sign.
            if (-MAX_RAW_VALUE < b && b < MAX_RAW_VALUE || (b xor a) >= 0L) {
                return a
            }
            // Only opposite infinities reach this line, and they give this fixed constant.
            return 9223372036854759646L
        }

        /**
         * Ends a widget run only if token still matches the stored running token, so a stale
         * caller returns without touching newer state. On success it re-renders at once. On
         * failure it records a failure token and an expiry 2 000 ms ahead, re-renders, and
         * schedules DeferredWidgetTask after the same delay.
         */
        @JvmStatic
        fun finishWidgetRun(context: Context, widgetId: Int, token: String, success: Boolean) {
            val prefs = context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
            if (prefs.getString("widget_running_token_$widgetId", null) != token) return
            removeRunningKeys(prefs, widgetId)
            if (success) {
                updateWidgetByProvider(context, widgetId)
                return
            }
            // The nanoTime prefix makes each failure token distinct, for example "123456789-7" for
            // widget 7, so the delayed task can tell whether a newer failure replaced this one.
            val failureToken = "${System.nanoTime()}-$widgetId"
            prefs.edit()
                .putString("widget_failure_token_$widgetId", failureToken)
                .putLong(KeyUtils.prefixedKey(widgetId, "widget_failure_expires_at_"), System.currentTimeMillis() + 2_000L)
                .apply()
            updateWidgetByProvider(context, widgetId)
            // The delayed task runs on the main looper, with a delay equal to the failure window
            // written above.
            Handler(Looper.getMainLooper()).postDelayed(
                DeferredWidgetTask(context, widgetId, failureToken, 1),
                2_000L,
            )
        }

        /**
         * Removes the tile index, token and expiry of a running action in one edit. With apply the
         * in-memory preferences change at once and the disk write happens later, so a render that
         * follows immediately already sees the keys gone.
         */
        @JvmStatic
        fun removeRunningKeys(prefs: SharedPreferences, widgetId: Int) {
            prefs.edit()
                .remove("widget_running_tile_$widgetId")
                .remove("widget_running_token_$widgetId")
                .remove("widget_running_expires_at_$widgetId")
                .apply()
        }

        /**
         * Falls back to the backtick-quoted name, so "order" is retried as "`order`". If neither
         * form exists, getColumnIndexOrThrow throws IllegalArgumentException.
         */
        @JvmStatic
        fun columnIndexOf(name: String, cursor: Cursor): Int {
            val columnIndex = cursor.getColumnIndex(name)
            if (columnIndex >= 0) {
                return columnIndex
            }
            return cursor.getColumnIndexOrThrow("`$name`")
        }

        /**
         * An empty string deletes the record file instead of writing an empty attribute, so a
         * later readAppLocales takes the file-not-found path and returns "". Otherwise it writes
         * one locales element with an application_locales attribute. Write errors are logged, not
         * thrown, and the stream is always closed.
         */
        @JvmStatic
        fun saveAppLocales(context: Context, appLocales: String) {
            if (appLocales == "") {
                context.deleteFile(APP_LOCALE_RECORD_FILE)
                return
            }
            val fos = try {
                context.openFileOutput(APP_LOCALE_RECORD_FILE, Context.MODE_PRIVATE)
            } catch (e: FileNotFoundException) {
                Log.w(
                    TAG,
                    "Storing App Locales : FileNotFoundException: Cannot open file"
                            + " $APP_LOCALE_RECORD_FILE for writing ",
                )
                return
            }
            val serializer = Xml.newSerializer()
            try {
                serializer.setOutput(fos, null)
                serializer.startDocument(/* encoding = */ "UTF-8", /* standalone = */ true)
                serializer.startTag(/* namespace = */ null, /* name = */ APP_LOCALE_NODE_NAME)
                serializer.attribute(
                    /* namespace = */ null,
                    /* name = */ APPLICATION_LOCALE_ATTRIBUTE,
                    /* value = */ appLocales,
                )
                serializer.endTag(/* namespace = */ null, /* name = */ APP_LOCALE_NODE_NAME)
                serializer.endDocument()
                Log.d(
                    TAG,
                    "Storing App Locales : app-locales: $appLocales persisted successfully.",
                )
            } catch (e: Exception) {
                Log.w(TAG, "Storing App Locales : Failed to persist app-locales: $appLocales", e)
            } finally {
                try {
                    fos.close()
                } catch (ignored: IOException) {
                    // Swallow the exception on close.
                }
            }
        }

        /**
         * Returns the application_locales attribute of the first locales element, or "" when the
         * file is missing, cannot be parsed or has no such element. Parse and I/O errors are
         * logged, not thrown.
         */
        @JvmStatic
        fun readAppLocales(context: Context): String {
            var appLocales: String = ""
            val fis = try {
                context.openFileInput(APP_LOCALE_RECORD_FILE)
            } catch (e: FileNotFoundException) {
                Log.w(
                    TAG,
                    "Reading app Locales : Locales record file not found: $APP_LOCALE_RECORD_FILE"
                )
                return ""
            }
            try {
                val parser = Xml.newPullParser()
                parser.setInput(fis, /* inputEncoding = */ "UTF-8")
                val outerDepth = parser.getDepth()
                while (true) {
                    val type = parser.next()
                    if (type == XmlPullParser.END_DOCUMENT
                        || (type == XmlPullParser.END_TAG && parser.getDepth() <= outerDepth)
                    ) {
                        break
                    }
                    if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                        continue
                    }
                    // Start tags other than locales are passed over, and scanning stops at the
                    // first locales element found.
                    val tagName = parser.getName()
                    if (tagName == APP_LOCALE_NODE_NAME) {
                        appLocales =
                            parser.getAttributeValue(
                                /* namespace = */ null,
                                /* name = */ APPLICATION_LOCALE_ATTRIBUTE,
                            )
                        break
                    }
                }
            } catch (e: XmlPullParserException) {
                Log.w(TAG, "Reading app Locales : Unable to parse through file :$APP_LOCALE_RECORD_FILE")
            } catch (e: IOException) {
                Log.w(TAG, "Reading app Locales : Unable to parse through file :$APP_LOCALE_RECORD_FILE")
            } finally {
                try {
                    fis.close()
                } catch (ignored: IOException) {
                }
            }
            // An empty result also deletes the file, so the next read goes straight to the
            // not-found path.
            if (!appLocales.isEmpty()) {
                Log.d(
                    TAG, ("Reading app Locales : Locales read from file: $APP_LOCALE_RECORD_FILE " +
                        ", appLocales: $appLocales")
                )
            } else {
                context.deleteFile(APP_LOCALE_RECORD_FILE)
            }
            return appLocales
        }

        /**
         * Skips the call when both arguments are the same object, since Throwable.addSuppressed
         * throws IllegalArgumentException on self-suppression. A null sdkInt is treated like a
         * modern platform.
         */
        @JvmStatic
        fun addSuppressed(throwable: Throwable, exception: Throwable) {
            if (throwable !== exception) {
                val sdkInt = PlatformVersion.sdkInt
                if (sdkInt == null || sdkInt >= 19) {
                    (throwable as java.lang.Throwable).addSuppressed(exception)
                    return
                }
                // Older platforms: call addSuppressed reflectively when available.
                val method = ReflectiveMethods.addSuppressed
                method?.invoke(throwable, exception)
            }
        }

        /**
         * Chooses the size from the provider class bound to the widget. A widget with no provider
         * info, such as one already removed, or with any other provider class, is rendered as
         * SMALL.
         */
        @JvmStatic
        fun updateWidgetByProvider(context: Context, widgetId: Int) {
            val manager = AppWidgetManager.getInstance(context)!!
            val className = manager.getAppWidgetInfo(widgetId)?.provider?.className
            renderWidget(
                context,
                manager,
                widgetId,
                when (className) {
                    VelvoLorWidgetMediumProvider::class.java.name -> WidgetSize.MEDIUM
                    VelvoLorWidgetLargeProvider::class.java.name -> WidgetSize.LARGE
                    else -> WidgetSize.SMALL
                },
            )
        }

        @JvmStatic
        fun setViewTreeOwner(view: View, owner: ViewTreeOwner?) {
            // The owner is stored as a view tag under R.id.view_tree_owner; passing null clears
            // it.
            view.setTag(R.id.view_tree_owner, owner)
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): TimeoutNode? {
            // Only head.next is examined, so the list must be kept in deadline order for a later
            // node with an earlier deadline not to wait behind it.
            val node = TimeoutNode.head!!.next
            if (node == null) {
                // Queue is empty: wait for the idle timeout, then signal idleness.
                val startNanos = System.nanoTime()
                // A null return means "nothing expired yet, call again". The head itself comes
                // back only if the queue is still empty and a full idle timeout has passed since
                // the wait began.
                TimeoutNode.condition.await(TimeoutNode.IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                return if (TimeoutNode.head!!.next == null &&
                    System.nanoTime() - startNanos >= TimeoutNode.IDLE_TIMEOUT_NANOS
                ) {
                    TimeoutNode.head
                } else {
                    null
                }
            }
            // For example, a node due in 5 ms causes a wait of about 5 ms and a null return; the
            // next call then finds it overdue and removes it.
            val waitNanos = node.timeoutAt - System.nanoTime()
            if (waitNanos > 0L) {
                TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            // An overdue node is unlinked and its next is cleared before it is returned, so it
            // holds no reference into the queue.
            TimeoutNode.head!!.next = node.next
            node.next = null
            return node
        }

        /**
         * Returns null for a null location. Latitude, longitude, timestamp and is_mocked are
         * always present, and the other keys appear only when the location has that value. Later
         * writes replace earlier ones for the same key.
         */
        @JvmStatic
        fun locationToMap(location: Location?): HashMap<String, Any>? {
            if (location == null) return null

            val locationMap = HashMap<String, Any>()

            locationMap["latitude"] = location.latitude
            locationMap["longitude"] = location.longitude
            locationMap["timestamp"] = location.time
            // Mock detection uses isFromMockProvider below API 31 and isMock from API 31 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION") locationMap["is_mocked"] = location.isFromMockProvider
            } else {
                locationMap["is_mocked"] = location.isMock
            }

            if (location.hasAltitude()) locationMap["altitude"] = location.altitude
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                locationMap["altitude_accuracy"] = location.verticalAccuracyMeters
            }
            // Float accuracy, bearing and speed are widened to Double; the API-26 accuracy extras
            // are stored as Float except speed accuracy.
            if (location.hasAccuracy()) locationMap["accuracy"] = location.accuracy.toDouble()
            if (location.hasBearing()) locationMap["heading"] = location.bearing.toDouble()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()) {
                locationMap["heading_accuracy"] = location.bearingAccuracyDegrees
            }
            if (location.hasSpeed()) locationMap["speed"] = location.speed.toDouble()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) {
                locationMap["speed_accuracy"] =
                    location.speedAccuracyMetersPerSecond.toDouble()
            }
            if (location.extras != null) {
                // Extras values replace the altitude set from hasAltitude above.
                if (location.extras!!.containsKey("geolocator_mslAltitude")) {
                    locationMap["altitude"] =
                        location.extras!!.getDouble("geolocator_mslAltitude")
                }
                if (location.extras!!.containsKey("geolocator_mslSatelliteCount")) {
                    locationMap["gnss_satellite_count"] =
                        location.extras!!.getDouble("geolocator_mslSatelliteCount")
                }
                if (location.extras!!.containsKey("geolocator_mslSatellitesUsedInFix")) {
                    locationMap["gnss_satellites_used_in_fix"] =
                        location.extras!!.getDouble("geolocator_mslSatellitesUsedInFix")
                }
                // On API 34 and up, MSL altitude replaces both earlier altitude values. This check
                // sits inside the extras block, so a location with null extras never reports MSL
                // altitude.
                if (Build.VERSION.SDK_INT >= 34 && location.hasMslAltitude()) {
                    locationMap["altitude"] = location.mslAltitudeMeters
                    if (location.hasMslAltitudeAccuracy()) {
                        locationMap["altitude_accuracy"] = location.mslAltitudeAccuracyMeters
                    }
                }
            }

            return locationMap
        }

        /**
         * Rebuilds one widget's RemoteViews from preferences. It needs a parsable config naming a
         * device and at least one action, and that device must appear in "widget_devices"; without
         * all three it shows only the placeholder. Inside a failure window it shows the failure
         * text and no tiles. Otherwise it draws each tile with icon, label, running highlight and
         * a click broadcast.
         */
        @JvmStatic
        fun renderWidget(context: Context, manager: AppWidgetManager, widgetId: Int, size: WidgetSize) {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // SMALL and MEDIUM keep the first four ids of each array, and SMALL gets no label ids,
            // so every label branch below is skipped for it. LARGE uses the full arrays.
            val layout = when (size) {
                WidgetSize.SMALL -> WidgetLayoutSpec(
                    R.layout.velvolor_widget_small,
                    VelvoLorWidgetProvider.TILE_IDS.copyOf(4),
                    IntArray(0),
                    VelvoLorWidgetProvider.ICON_IDS.copyOf(4),
                    VelvoLorWidgetProvider.BACKGROUND_IDS.copyOf(4),
                )
                WidgetSize.MEDIUM -> WidgetLayoutSpec(
                    R.layout.velvolor_widget_medium,
                    VelvoLorWidgetProvider.TILE_IDS.copyOf(4),
                    VelvoLorWidgetProvider.LABEL_IDS.copyOf(4),
                    VelvoLorWidgetProvider.ICON_IDS.copyOf(4),
                    VelvoLorWidgetProvider.BACKGROUND_IDS.copyOf(4),
                )
                WidgetSize.LARGE -> WidgetLayoutSpec(
                    R.layout.velvolor_widget_large,
                    VelvoLorWidgetProvider.TILE_IDS,
                    VelvoLorWidgetProvider.LABEL_IDS,
                    VelvoLorWidgetProvider.ICON_IDS,
                    VelvoLorWidgetProvider.BACKGROUND_IDS,
                )
            }
            val views = RemoteViews(context.packageName, layout.layoutId)
            val configJson = prefs.getString(prefKeyFor(widgetId), null)
            // Malformed config JSON becomes null instead of throwing, which leads to the
            // placeholder branch.
            val config = if (configJson != null) runCatching { JSONObject(configJson) }.getOrNull() else null
            val deviceId = config?.optString("device_id") ?: ""
            val actions = config?.optJSONArray("actions") ?: JSONArray()
            val devicesJson = prefs.getString("widget_devices", "[]")
            val device = findWidgetDevice(devicesJson ?: "[]", deviceId)
            val tileIds = layout.tileIds
            // Any of these three failing falls through to the placeholder branch at the end.
            if (!deviceId.isBlank() && actions.length() != 0 && device != null) {
                views.setViewVisibility(R.id.widget_placeholder, View.GONE)
                val name = device.optString("name")
                views.setTextViewText(R.id.widget_device_name, name ?: "")
                views.setViewVisibility(R.id.widget_subtitle, View.GONE)
                views.setViewVisibility(R.id.widget_status, View.GONE)
                // While the stored failure expiry is still ahead, the widget shows only the
                // failure message and returns without drawing tiles.
                if (prefs.getLong("widget_failure_expires_at_$widgetId", 0L) > System.currentTimeMillis()) {
                    // A recent run failed: show the failure message instead of the tiles.
                    views.setViewVisibility(R.id.widget_device_name, View.GONE)
                    views.setViewVisibility(R.id.widget_subtitle, View.GONE)
                    views.setViewVisibility(R.id.widget_status, View.GONE)
                    views.setTextViewText(R.id.widget_placeholder, context.getString(R.string.widget_action_failed))
                    views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE)
                    for (tileId in tileIds) {
                        views.setViewVisibility(tileId, View.GONE)
                    }
                    manager.updateAppWidget(widgetId, views)
                    return
                }
                // Reached only once the failure window has passed, so the failure keys are cleared
                // here.
                prefs.edit()
                    .remove("widget_failure_token_$widgetId")
                    .remove("widget_failure_expires_at_$widgetId")
                    .apply()
                val scenesJson = prefs.getString("widget_scenes", "[]") ?: "[]"
                // An expired running state is deleted here, and a stored tile index below zero
                // counts as no running tile.
                val runningTile: Int? =
                    if (prefs.getLong("widget_running_expires_at_$widgetId", 0L) <= System.currentTimeMillis()) {
                        removeRunningKeys(prefs, widgetId)
                        null
                    } else {
                        prefs.getInt("widget_running_tile_$widgetId", -1).takeIf { it >= 0 }
                    }
                var index = 0
                for (tileId in tileIds) {
                    // Tiles past the end of the actions array count as blank. For example, two
                    // actions on four tiles leave tiles 2 and 3 blank.
                    val actionId = if (index < actions.length()) actions.optString(index) else ""
                    val backgroundIds = layout.backgroundIds
                    val labelIds = layout.labelIds
                    val iconIds = layout.iconIds
                    // A blank tile stays visible with the blank background, a hidden icon, a
                    // hidden gradient and an empty label. It gets no click intent here.
                    if (actionId.isBlank()) {
                        views.setViewVisibility(tileId, View.VISIBLE)
                        views.setInt(tileId, "setBackgroundResource", R.drawable.widget_tile_blank)
                        if (index < iconIds.size) {
                            views.setViewVisibility(iconIds[index], View.INVISIBLE)
                        }
                        if (index < backgroundIds.size) {
                            views.setViewVisibility(backgroundIds[index], View.GONE)
                        }
                        if (index < labelIds.size) {
                            views.setTextViewText(labelIds[index], "")
                        }
                    } else {
                        views.setViewVisibility(tileId, View.VISIBLE)
                        views.setInt(
                            tileId,
                            "setBackgroundResource",
                            if (runningTile == null || index != runningTile) R.drawable.widget_tile else R.drawable.widget_tile_running,
                        )
                        if (index < backgroundIds.size) {
                            val backgroundId = backgroundIds[index]
                            // The scene id is the action id with any "scene:" prefix removed; an
                            // id without the prefix is looked up unchanged.
                            val scene = findWidgetDevice(scenesJson, actionId.removePrefix("scene:"))
                            if (runningTile == null || index != runningTile || scene == null) {
                                views.setViewVisibility(backgroundId, View.GONE)
                            } else {
                                // Draw a translucent gradient from the scene colours behind the running tile.
                                val colorsHex = scene.optJSONArray("colors_hex")
                                // Colour strings that Color.parseColor rejects are dropped. If
                                // none remain, the two fixed greys are used instead.
                                val parsedColors: List<Int> = colorsHex?.let { array ->
                                    (0 until array.length()).mapNotNull { position ->
                                        runCatching { Color.parseColor(array.optString(position)) }.getOrNull()
                                    }
                                } ?: emptyList()
                                val colors = if (parsedColors.isEmpty()) {
                                    listOf(Color.rgb(84, 85, 90), Color.rgb(74, 75, 80))
                                } else {
                                    parsedColors
                                }
                                val translucentColors = colors.map {
                                    // Every colour keeps its RGB but gets alpha 114 of 255, about
                                    // 45 percent opacity.
                                    Color.argb(114, Color.red(it), Color.green(it), Color.blue(it))
                                }
                                // A 360 by 180 bitmap gets a left-to-right gradient across its
                                // full width, drawn as a rectangle with 28-pixel corner radii.
                                val bitmap = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                                val width = 360f
                                paint.shader = LinearGradient(
                                    0f, 0f, width, 0f,
                                    translucentColors.toIntArray(), null, Shader.TileMode.CLAMP,
                                )
                                canvas.drawRoundRect(0f, 0f, width, 180f, 28f, 28f, paint)
                                views.setImageViewBitmap(backgroundId, bitmap)
                                views.setViewVisibility(backgroundId, View.VISIBLE)
                            }
                        }
                        if (index < iconIds.size) {
                            views.setViewVisibility(iconIds[index], View.VISIBLE)
                            val iconId = iconIds[index]
                            // The three built-in actions use fixed drawables, and any other action
                            // id is treated as a scene.
                            when (actionId) {
                                "turn_off" -> {
                                    views.setViewPadding(iconId, 0, 0, 0, 0)
                                    views.setImageViewResource(iconId, R.drawable.ic_widget_off)
                                }
                                "toggle" -> {
                                    views.setViewPadding(iconId, 0, 0, 0, 0)
                                    views.setImageViewResource(iconId, R.drawable.ic_widget_toggle)
                                }
                                "turn_on" -> {
                                    views.setViewPadding(iconId, 0, 0, 0, 0)
                                    views.setImageViewResource(iconId, R.drawable.ic_widget_on)
                                }
                                else -> {
                                    views.setViewPadding(iconId, 0, 0, 0, 0)
                                    val scene = findWidgetDevice(scenesJson, actionId.removePrefix("scene:"))
                                    // The scene image is read from widget_assets under the app's
                                    // files directory. A blank name, a missing file or an
                                    // undecodable image falls back to the toggle icon.
                                    val imageFile = (scene?.optString("image_file") ?: "").takeIf { !it.isBlank() }
                                    val file = imageFile?.let { File(context.filesDir, "widget_assets/$it") }
                                    val bitmap = file?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }
                                    if (bitmap != null) {
                                        // Crop to a centred square, scale it and clip it to a circle.
                                        val side = min(bitmap.width, bitmap.height)
                                        val cropped = Bitmap.createBitmap(
                                            bitmap,
                                            (bitmap.width - side) / 2,
                                            (bitmap.height - side) / 2,
                                            side,
                                            side,
                                        )
                                        val scaled = Bitmap.createScaledBitmap(cropped, 72, 72, true)
                                        val circle = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
                                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                                        val mode = Shader.TileMode.CLAMP
                                        paint.shader = BitmapShader(scaled, mode, mode)
                                        val canvas = Canvas(circle)
                                        val radius = 72 / 2.0f
                                        canvas.drawCircle(radius, radius, radius, paint)
                                        views.setImageViewBitmap(iconId, circle)
                                    } else {
                                        views.setImageViewResource(iconId, R.drawable.ic_widget_toggle)
                                    }
                                }
                            }
                        }
                        if (index < labelIds.size) {
                            views.setViewVisibility(labelIds[index], View.VISIBLE)
                            val labelId = labelIds[index]
                            // Scene labels use the scene's name, or "" when no scene matches.
                            val label = when (actionId) {
                                "turn_off" -> context.getString(R.string.widget_turn_off)
                                "toggle" -> context.getString(R.string.widget_toggle)
                                "turn_on" -> context.getString(R.string.widget_turn_on)
                                else -> findWidgetDevice(scenesJson, actionId.removePrefix("scene:"))?.optString("name") ?: ""
                            }
                            views.setTextViewText(labelId, label)
                        }
                        // The component is set to this widget's own provider, so the broadcast
                        // goes only to that receiver. The extras identify the widget, device,
                        // action and tile.
                        val intent = Intent("com.example.app.widget.EXECUTE")
                        intent.component = manager.getAppWidgetInfo(widgetId)?.provider
                        intent.action = "com.example.app.widget.EXECUTE"
                        intent.putExtra("widget_id", widgetId)
                        intent.putExtra("device_id", deviceId)
                        intent.putExtra("action_id", actionId)
                        intent.putExtra("tile_index", index)
                        // The request code widgetId * 100 + index (for example 7 * 100 + 2 = 702)
                        // keeps each tile's PendingIntent distinct for tile indices below 100.
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
                        views.setOnClickPendingIntent(
                            tileId,
                            PendingIntent.getBroadcast(
                                context,
                                widgetId * 100 + index,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                    index++
                }
                manager.updateAppWidget(widgetId, views)
                return
            }
            // Placeholder branch: hides the header texts and every tile, and leaves the layout's
            // placeholder text visible.
            views.setViewVisibility(R.id.widget_device_name, View.GONE)
            views.setViewVisibility(R.id.widget_subtitle, View.GONE)
            views.setViewVisibility(R.id.widget_status, View.GONE)
            views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE)
            for (tileId in tileIds) {
                views.setViewVisibility(tileId, View.GONE)
            }
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * Returns the first object in the JSON array whose "id" equals deviceId, and is used for
         * both devices and scenes. Malformed JSON or no match gives null.
         */
        @JvmStatic
        fun findWidgetDevice(widgetsJson: String, deviceId: String): JSONObject? = runCatching {
            val list = JSONArray(widgetsJson)
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i)
                if (item != null && item.optString("id") == deviceId) return@runCatching item
            }
            null
        }.getOrNull()

        @JvmStatic
        fun prefKeyFor(widgetId: Int): String =
            KeyUtils.prefixedKey(widgetId, "smart_widget_config_")

        /**
         * Returns the block's result and logs tag when the result is false and tag is not null.
         * ClassNotFoundException and NoSuchMethodException are logged and give false, while any
         * other exception propagates.
         */
        @JvmStatic
        fun guardedBoolean(tag: String?, block: () -> Boolean): Boolean {
            try {
                val result = block()
                if (!result && tag != null) Log.e("ReflectionGuard", tag)
                return result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (tag ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (tag ?: ""))
            }
            return false
        }

        private const val TAG = "AppLocalesStorageHelper"

        /**
         * The file name under which saveAppLocales writes and readAppLocales reads the locale
         * record in the app's private files.
         */
        private const val APP_LOCALE_RECORD_FILE =
            "androidx.appcompat.app.AppCompatDelegate" +
                    ".application_locales_record_file"

        private const val APP_LOCALE_NODE_NAME = "locales"

        private const val APPLICATION_LOCALE_ATTRIBUTE = "application_locales"
        /**
         * The magnitude that saturatedAdd treats as infinite and that durationOfScaled uses as its
         * saturation cap.
         */
        private const val MAX_RAW_VALUE = 4611686018427387903L

        @JvmStatic
        fun loadDrawable(context: Context, id: Int): Drawable? {
            return ResourceManagerInternal.get().getDrawable(context, id)
        }

        @JvmStatic
        fun pickRandomElement(set: CopyOnWriteArraySet<Any>, random: Random): Any {
            // An empty set makes nextInt(0) throw IllegalArgumentException. Otherwise the iterator
            // skips randomIndex elements and returns the next one.
            val randomIndex = random.nextInt(set.size)
            val iterator = set.iterator()
            var i = 0
            while (i < randomIndex && iterator.hasNext()) {
                iterator.next()
                i++
            }
            return iterator.next()
        }

        @JvmStatic
        fun hasReturnType(method: Method, expected: KClass<*>): Boolean =
                method.returnType == expected.java

        @JvmStatic
        fun setOnce(
            field: AtomicReference<Any?>,
            next: Disposable,
            observer: Class<*>,
        ) {
            // Sets field to next only if field is still null. If field already holds something,
            // next is disposed. A holder that is not DISPOSED means a second subscription, which
            // is reported through Utf8Utils.onError instead of being thrown.
            ObjectHelper.requireNonNull(next, "next is null")
            do {
                if (field.compareAndSet(null, next)) {
                    return
                }
            } while (field.get() == null)
            next.dispose()
            if (field.get() !== DisposableHelper.DISPOSED) {
                val name: String = observer.name
                Utf8Utils.onError(
                    ProtocolViolationException(
                        ("It is not allowed to subscribe with a(n) " + name
                                + " multiple times. Please create a fresh instance of "
                                + name + " and subscribe that to the target source instead."),
                    ),
                )
            }
        }

        @JvmStatic
        fun checkPermissionOp(context: Context, permission: String): Int {
            val pid = Process.myPid()
            val uid = Process.myUid()
            var packageName: String? = context.getPackageName()

            if (context.checkPermission(permission, pid, uid) == -1) {
                return -1
            }

            val appOpStr = AppOpsManager.permissionToOp(permission) ?: return 0

            if (packageName == null) {
                val packages =
                    context.packageManager.getPackagesForUid(uid)
                if (packages != null && packages.isNotEmpty()) {
                    packageName = packages[0]
                } else {
                    return -1
                }
            }

            val mode: Int =
                if (Process.myUid() == uid && Objects.equals(context.packageName, packageName)) {
                    // On API 29 and up, the op is checked for the calling uid, and only if that is
                    // allowed is it checked again for the op package name. A missing AppOpsManager
                    // counts as MODE_IGNORED.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                        var result =
                            appOpsManager?.checkOpNoThrow(appOpStr, Binder.getCallingUid(), packageName)
                                ?: AppOpsManager.MODE_IGNORED

                        if (result == AppOpsManager.MODE_ALLOWED) {
                            val opPackageName = DeviceIdHelper.getOpPackageName(context)
                            result =
                                appOpsManager?.checkOpNoThrow(appOpStr, uid, opPackageName)
                                    ?: AppOpsManager.MODE_IGNORED
                        }
                        result
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(AppOpsManager::class.java)!!
                            .noteProxyOpNoThrow(appOpStr, packageName)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(appOpStr, packageName)
                }

            return if (mode == AppOpsManager.MODE_ALLOWED) {
                0
            } else {
                -2
            }
        }

        /**
         * This can be used to close an array of [Closeable]s without hassle of exception handling.
         */
        @JvmStatic
        fun closeAll(vararg closeables: Closeable?) {
            // An IOException from one closeable is printed and closing continues with the rest.
            // Any other exception escapes and leaves the remaining closeables open.
            if (closeables.size > 0) {
                for (closeable in closeables) {
                    if (closeable != null) {
                        try {
                            closeable.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // Checked exceptions from close are swallowed, but a RuntimeException is rethrown to
            // the caller.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: RuntimeException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        }

        @JvmStatic
        fun startsWithBytes(bytes: ByteArray, prefix: ByteArray?): Boolean {
            val prefixLen = prefix?.size ?: return false

            if (bytes.size >= prefixLen) {
                for (i in prefix.indices) {
                    if (bytes[i] != prefix[i]) {
                        return false
                    }
                }
                return true
            } else {
                return false
            }
        }

        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            if (serializable is IntArray) {
                return LongArray(serializable.size) { serializable[it].toLong() }
            } else {
                return if (serializable is LongArray) serializable else null
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(input: InputStream, out: OutputStream) {
            val buffer = ByteArray(8192)

            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) {
                    return
                }

                out.write(buffer, 0, bytesRead)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyExactly(input: ByteOrderedDataInputStream, out: ByteOrderedDataOutputStream, size: Int) {
            var bytesLeft = size
            val buffer = ByteArray(8192)
            while (bytesLeft > 0) {
                val chunkSize = min(bytesLeft, 8192)
                val bytesRead = input.read(buffer, 0, chunkSize)
                if (bytesRead != chunkSize) {
                    throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
                } else {
                    bytesLeft -= bytesRead
                    out.write(buffer, 0, bytesRead)
                }
            }
        }

        @JvmStatic
        fun durationOfSeconds(time: Int, unit: DurationUnit): Long {
            if (unit.compareTo(DurationUnit.SECONDS) <= 0) {
                return n4.b_2.i(time.toLong(), unit, DurationUnit.NANOSECONDS) shl 1
            }
            return durationOfScaled(time.toLong(), unit)
        }

        @JvmStatic
        fun durationOfScaled(time: Long, unit: DurationUnit): Long {
            val nanos = DurationUnit.NANOSECONDS
            val maxInUnit = n4.b_2.i(4611686018426999999L, nanos, unit)
            if (-maxInUnit <= time && time <= maxInUnit) {
                return n4.b_2.i(time, unit, nanos) shl 1
            }
            val millis = DurationUnit.MILLISECONDS
            if (unit.compareTo(millis) >= 0) {
                val sign = java.lang.Long.signum(time).toLong()
                // Long.MIN_VALUE is first raised to -Long.MAX_VALUE, because Math.abs of MIN_VALUE
                // would stay negative.
                var magnitude = Math.abs(if (time < -Long.MAX_VALUE) -Long.MAX_VALUE else time)
                // The ordinals of DurationUnit run from NANOSECONDS at 0 to DAYS at 6, so 2
                // through 6 are the units this branch accepts.
                val multiplier = when (unit.ordinal) {
                    2 -> 1L
                    3 -> 1000L
                    4 -> 60000L
                    5 -> 3600000L
                    6 -> 86400000L
                    else -> throw IllegalStateException("Wrong unit for millisMultiplier: $unit")
                }
                // Saturating multiplication, capped at MAX_RAW_VALUE.
                var cap = 0L
                if (magnitude != 0L) {
                    cap = MAX_RAW_VALUE
                    if (magnitude == 1L) {
                        magnitude = if (multiplier <= MAX_RAW_VALUE) multiplier else cap
                    } else if (multiplier == 1L) {
                        if (magnitude > MAX_RAW_VALUE) {
                            magnitude = cap
                        }
                    } else {
                        // The sum of the two operands' bit lengths bounds the product. Below 63
                        // the product cannot overflow, and above 63 the result is capped. For
                        // example, 2^40 (41 bits) times 86400000 (27 bits) gives 68 bits and is
                        // capped.
                        val bits = 128 - java.lang.Long.numberOfLeadingZeros(magnitude) -
                            java.lang.Long.numberOfLeadingZeros(multiplier)
                        if (bits < 63) {
                            magnitude *= multiplier
                        } else if (bits <= 63) {
                            magnitude *= multiplier
                            if (magnitude > MAX_RAW_VALUE) {
                                magnitude = cap
                            }
                        } else {
                            magnitude = cap
                        }
                    }
                } else {
                    magnitude = cap
                }
                return toRawDuration(sign * magnitude)
            }
            return toRawDuration(n4.b_2.h(millis.toTimeUnit().convert(time, unit.toTimeUnit())))
        }

        @JvmStatic
        fun toRawDuration(longValue: Long): Long {
            return (longValue shl 1) + 1L
        }

        @JvmStatic
        fun computeScrollExtent(
            state: RecyclerState,
            orientation: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            // With no children, no items or a missing end child, the extent is 0.
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    startChild.layoutParams as RecyclerLayoutParams
                    throw NullPointerException()
                }
                // The extent is the distance from the decorated start of the first child to the
                // decorated end of the last, limited to the total space. For example, start 40,
                // end 940 and total space 800 give 800.
                val extent = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
                return Math.min(orientation.getTotalSpace(), extent)
            }
            return 0
        }

        @JvmStatic
        fun computeScrollRange(
            state: RecyclerState,
            orientation: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    orientation.getDecoratedEnd(endChild)
                    orientation.getDecoratedStart(startChild)
                    startChild.layoutParams as RecyclerLayoutParams
                    throw NullPointerException()
                }
                // Without smooth scrolling, the range is simply the item count.
                return state.getItemCount()
            }
            return 0
        }
    }
}
