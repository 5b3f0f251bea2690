/*
 * Exercises WidgetHelper's static helpers under Robolectric, with one group of related helpers per
 * test, and the abstract members it expects a subclass to supply. AacHelper fills in those members
 * so that createEncoder and matchesAt run against a real subclass. Some tests touch process-wide
 * state: the shadow codec list, TimeoutNode's shared list and lock, and the RxJava error handler.
 * The TimeoutNode list and lock and the RxJava handler are put back in finally blocks, so later
 * tests see them as before.
 */
package app.widget

import android.app.AppOpsManager
import android.content.Context
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Process
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.view.View
import com.google.protobuf.S
import com.velvolor.Velvolor.R
import encoder.DefaultCodecEncoder
import encoder.NamedCodecEncoder
import events.EncoderListener
import exif.ByteOrderedDataInputStream
import exif.ByteOrderedDataOutputStream
import fonts.FontHandle
import io.reactivex.disposables.Disposables
import io.reactivex.exceptions.ProtocolViolationException
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.plugins.RxJavaPlugins
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.Random
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import record.RecordConfig
import recycler.LayoutManager
import recycler.OrientationHelper
import recycler.RecyclerState
import timeout.TimeoutNode
import version.Version

@RunWith(RobolectricTestRunner::class)
class WidgetHelperTest {
    /**
     * The Robolectric application, used by the locale, view, drawable and permission tests.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A caller's subclass: an AAC recorder that compares single bytes. */
    private class AacHelper(private val softwareOnly: Boolean) : WidgetHelper() {
        // Masks the byte to 0..255 before subtracting, so 0xC3 stored as -61 compares as 195. A
        // result of zero counts as a match in matchesAt, as the last test shows.
        override fun compareUtf8(bytes: ByteArray, index: Int, expected: Int) = (bytes[index].toInt() and 0xff) - expected
        override fun decodeString(bytes: ByteArray, index: Int, size: Int) = String(bytes, index, size)
        // Routes the fallback to WidgetHelper's own decodeUtf8, so both paths give the same
        // string.
        override fun decodeUtf8Fallback(index: Int, buffer: ByteBuffer, size: Int) = decodeUtf8(index, buffer, size)
        // Returns 0 without touching out; nothing in this file encodes text.
        override fun encodeUtf8(text: String, out: ByteArray, offset: Int, length: Int) = 0
        override fun openFontByName(name: String) = FontHandle()
        override fun applyInputFilters(filters: Array<InputFilter>) = filters
        // Builds the format from the config as given; the format that createEncoder returns is the
        // one adjusted to the chosen codec.
        override fun createMediaFormat(config: RecordConfig): MediaFormat =
            MediaFormat.createAudioFormat(mimeType(), config.sampleRate, config.numChannels).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate)
            }
        override fun mimeType() = MediaFormat.MIMETYPE_AUDIO_AAC
        override fun isHardwareEncoderPreferred() = false
        // Taken from the constructor, so one class serves both branches of createEncoder.
        override fun isSoftwareOnly() = softwareOnly
        override fun setAllCaps(allCaps: Boolean) {}
        override fun setEnabled(enabled: Boolean) {}
        override fun wrapTransformationMethod(method: TransformationMethod?) = method
    }

    /**
     * A listener with no overrides; the encoder tests only need a value to pass.
     */
    private val listener = object : EncoderListener {}

    @Test
    fun createsEncodersAdjustingTheFormatToTheCodec() {
        // 512 kb/s, 22,050 Hz and two channels all differ from what the registered codec
        // advertises, so each check below sees a changed value.
        val config = RecordConfig(bitRate = 512_000, sampleRate = 22_050, numChannels = 2)
        // With softwareOnly set, and before any codec is registered, createEncoder gives a
        // DefaultCodecEncoder.
        assertTrue(AacHelper(softwareOnly = true).createEncoder(config, listener).first is DefaultCodecEncoder)

        // Capability keys the shadow codec reads: bit rates from 8,000 to 320,000, four listed
        // sample rates, and up to six channels.
        val capabilities = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setString("bitrate-range", "8000-320000")
            setString("sample-rate-ranges", "8000,16000,44100,48000")
            setString("max-channel-count", "6")
        }
        // Registered in the shadow codec list, so that createEncoder can pick it by name once
        // software-only mode is off.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder").setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(capabilities)
                        .setIsEncoder(true).build()
                ).build()
        )
        // With softwareOnly false, createEncoder returns a NamedCodecEncoder for the registered
        // codec, together with the format fitted to it.
        val (encoder, format) = AacHelper(softwareOnly = false).createEncoder(config, listener)
        assertEquals("c2.test.aac.encoder", (encoder as NamedCodecEncoder).codecName)
        // 512,000 is above the top of the range and is clamped to 320,000.
        assertEquals(320_000, format.getInteger(MediaFormat.KEY_BIT_RATE))
        // 22,050 is 6,050 from 16,000, 14,050 from 8,000 and 22,050 from 44,100, so 16,000 is the
        // closest listed rate.
        assertEquals(16_000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        // More channels than the codec takes: the count drops to the codec's maximum, and the codec takes it.
        val (many, manyFormat) = AacHelper(softwareOnly = false).createEncoder(config.copy(numChannels = 8), listener)
        assertEquals("c2.test.aac.encoder", (many as NamedCodecEncoder).codecName)
        assertEquals(6, manyFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        // Ties keep the earlier value.
        assertEquals(8000, WidgetHelper.findClosestSupportedValue(intArrayOf(8000, 12000), 10000))
        // An empty list throws instead of returning a default.
        assertThrows(IndexOutOfBoundsException::class.java) { WidgetHelper.findClosestSupportedValue(IntArray(0), 1) }
    }

    @Test
    fun parsesVersionsAndNamesKeys() {
        // The part after '-' is kept apart from the numbers; the two cases show that the Version
        // arguments run major, suffix, minor, patch.
        assertEquals(Version(1, "beta.2", 20, 3), WidgetHelper.parseVersion("1.20.3-beta.2"))
        // Without a suffix, the suffix is the empty string, not null.
        assertEquals(Version(4, "", 5, 6), WidgetHelper.parseVersion("4.5.6"))
        // Fewer than three numeric parts, a blank string and null all give null instead of
        // throwing.
        assertNull(WidgetHelper.parseVersion("1.2"))
        assertNull(WidgetHelper.parseVersion(" "))
        assertNull(WidgetHelper.parseVersion(null))
        assertEquals("theme", WidgetHelper.createNamed("theme").name)
    }

    /**
     * Writes a minimal font into a 68-byte buffer and maps it from a temp file, because
     * readEmojiMetadata takes a MappedByteBuffer. The big-endian part holds the font header, one
     * table record and the meta table; the little-endian tail holds FlatBuffers data at 56.
     */
    private fun fontWith(tableCount: Int, tableTag: String): java.nio.MappedByteBuffer {
        val buffer = ByteBuffer.allocate(68).order(ByteOrder.BIG_ENDIAN)
        // The table count sits at offset 4 of the header; a count of 101 is used below to reach
        // the rejected case.
        buffer.putShort(4, tableCount.toShort())
        // One 16-byte table record at 12: the tag first, then at 20 the table's offset, 28.
        buffer.put(12, tableTag.toByteArray()).putInt(20, 28)
        // The meta table at 28: one data map, "Emji" at offset 28 from the table.
        buffer.putInt(40, 1).put(44, "Emji".toByteArray()).putInt(48, 28)
        // The root offset 8 at 56 points to a table at 64. That table's soffset 4 puts its vtable
        // at 60, and the vtable's first short gives its size, 6.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(56, 8).putInt(64, 4).putShort(60, 6)
        val file = File.createTempFile("font", ".ttf").apply { writeBytes(buffer.array()) }
        return RandomAccessFile(file, "r").channel.map(FileChannel.MapMode.READ_ONLY, 0, 68)
    }

    @Test
    fun readsEmojiMetadataFromTheMetaTable() {
        // The Emji entry leads to 28 + 28 = 56, and the values follow the chain built in fontWith:
        // table at 64, vtable at 60 of size 6.
        val metadata = WidgetHelper.readEmojiMetadata(fontWith(1, "meta"))
        assertEquals(64, metadata.bbPos)
        assertEquals(60, metadata.vtableStart)
        assertEquals(6, metadata.vtableSize)
        // A font whose only table is not meta yields IOException.
        assertThrows(IOException::class.java) { WidgetHelper.readEmojiMetadata(fontWith(1, "glyf")) }
        // A table count of 101 is rejected with IOException as well, even though the tag is right.
        assertThrows(IOException::class.java) { WidgetHelper.readEmojiMetadata(fontWith(101, "meta")) }
    }

    @Test
    fun computesRawDurations() {
        // Long.MAX_VALUE shr 1, the largest magnitude that the saturating cases below return.
        val maxRaw = 4611686018427387903L
        // A raw value holds the amount shifted left by one, with the low bit as the unit flag: 5
        // becomes 5 * 2 + 1 = 11, the millisecond form, while the nanosecond values below end in
        // 0.
        assertEquals(11L, WidgetHelper.toRawDuration(5))
        // 2 s is 2,000,000,000 ns; doubled with a low bit of 0, that gives 4,000,000,000.
        assertEquals(4_000_000_000L, WidgetHelper.durationOfSeconds(2, DurationUnit.SECONDS))
        // 3 min is 180,000,000,000 ns, doubled to 360,000,000,000.
        assertEquals(360_000_000_000L, WidgetHelper.durationOfSeconds(3, DurationUnit.MINUTES))
        // Past the nanosecond range: whole milliseconds, saturating at the infinite value.
        assertEquals(20_000_000_000_000_001L, WidgetHelper.durationOfScaled(10_000_000_000_000L, DurationUnit.SECONDS))
        // Long.MAX_VALUE days overflows every form and returns Long.MAX_VALUE, the positive
        // infinite raw value.
        assertEquals(Long.MAX_VALUE, WidgetHelper.durationOfScaled(Long.MAX_VALUE, DurationUnit.DAYS))
        // The negative side saturates too: -maxRaw milliseconds encodes as -maxRaw * 2 + 1, which
        // equals -Long.MAX_VALUE + 2.
        assertEquals(-Long.MAX_VALUE + 2, WidgetHelper.durationOfScaled(Long.MIN_VALUE, DurationUnit.HOURS))
        // Long.MAX_VALUE microseconds is too many nanoseconds, so it becomes 9,223,372,036,854,775
        // whole milliseconds, with the rest dropped, then * 2 + 1.
        assertEquals(9_223_372_036_854_775L * 2 + 1, WidgetHelper.durationOfScaled(Long.MAX_VALUE, DurationUnit.MICROSECONDS))
        // Within range, saturatedAdd is plain addition.
        assertEquals(7L, WidgetHelper.saturatedAdd(3, 4))
        // A sum past maxRaw is clamped to maxRaw.
        assertEquals(maxRaw, WidgetHelper.saturatedAdd(maxRaw - 1, 5))
        // maxRaw stays maxRaw when a finite value is added.
        assertEquals(maxRaw, WidgetHelper.saturatedAdd(maxRaw, -5))
        // Likewise, -maxRaw absorbs a finite addend.
        assertEquals(-maxRaw, WidgetHelper.saturatedAdd(5, -maxRaw))
        assertEquals(9223372036854759646L, WidgetHelper.saturatedAdd(maxRaw, -maxRaw))
    }

    @Test
    fun findsColumnsPlainOrQuoted() {
        // The second column name is wrapped in backticks, so a lookup by the plain name must also
        // try the quoted spelling.
        val cursor = MatrixCursor(arrayOf("id", "`name`"))
        assertEquals(0, WidgetHelper.columnIndexOf("id", cursor))
        // name is not a column as written; it is found as `name` at index 1.
        assertEquals(1, WidgetHelper.columnIndexOf("name", cursor))
        // A name found neither way throws instead of returning -1.
        assertThrows(IllegalArgumentException::class.java) { WidgetHelper.columnIndexOf("age", cursor) }
    }

    @Test
    fun storesAndReadsAppLocales() {
        WidgetHelper.saveAppLocales(context, "en-GB,fr")
        assertEquals("en-GB,fr", WidgetHelper.readAppLocales(context))
        // An empty list is stored and read back as the empty string.
        WidgetHelper.saveAppLocales(context, "")
        assertEquals("", WidgetHelper.readAppLocales(context))
        // Puts XML the reader does not accept into the record file.
        context.openFileOutput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file", 0)
            .use { it.write("<other/>".toByteArray()) }
        // A record it cannot read gives the empty string, and the next line shows that the file is
        // then deleted.
        assertEquals("", WidgetHelper.readAppLocales(context))
        assertFalse(context.getFileStreamPath("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file").exists())
    }

    @Test
    fun addsSuppressedExceptionsButNotItself() {
        val error = IllegalStateException("outer")
        val cause = IOException("inner")
        WidgetHelper.addSuppressed(error, cause)
        // Passing the exception itself is ignored instead of reaching Throwable.addSuppressed,
        // which throws IllegalArgumentException on self-suppression.
        WidgetHelper.addSuppressed(error, error)
        assertArrayEquals(arrayOf<Throwable>(cause), error.suppressed)
    }

    @Test
    fun tagsViewsWithTheirOwner() {
        val owner = object : owners.ViewTreeOwner {}
        val view = View(context)
        WidgetHelper.setViewTreeOwner(view, owner)
        // The owner is stored as a view tag under the key 0x7f08017c and comes back as the same
        // object.
        assertSame(owner, view.getTag(0x7f08017c))
    }

    @Test
    fun handsOutTimedOutNodesOnce() {
        // The list under TimeoutNode.head is shared and awaitTimeout runs with TimeoutNode.lock
        // held, so the test holds the lock throughout and unlinks its nodes in finally.
        TimeoutNode.lock.lock()
        try {
            // The deadline is one nanosecond in the past, so this node is already due.
            val due = TimeoutNode(System.nanoTime() - 1)
            // The deadline is 5 ms ahead, so this node is not due during the first call.
            val later = TimeoutNode(System.nanoTime() + 5_000_000)
            TimeoutNode.head!!.next = due
            due.next = later
            // The due node is returned and unlinked, and its next is cleared, so it cannot be
            // handed out twice.
            assertSame(due, WidgetHelper.awaitTimeout())
            assertSame(later, TimeoutNode.head!!.next)
            assertNull(due.next)
            // The next node is not due yet: the wait ends and nothing is handed out.
            assertNull(WidgetHelper.awaitTimeout())
        } finally {
            // Leaves an empty list for other tests.
            TimeoutNode.head!!.next = null
            TimeoutNode.lock.unlock()
        }
    }

    @Test
    fun mapsLocations() {
        // A null location maps to null.
        assertNull(WidgetHelper.locationToMap(null))
        val location = Location("gps").apply {
            latitude = 52.5
            longitude = 13.4
            time = 42L
            altitude = 100.0
            accuracy = 3f
            // The extra under geolocator_mslAltitude takes the place of the location's own
            // altitude: the map shows 90.0, not 100.0.
            extras = Bundle().apply { putDouble("geolocator_mslAltitude", 90.0) }
        }
        val map = WidgetHelper.locationToMap(location)!!
        assertEquals(52.5, map["latitude"])
        // time is reported under the key timestamp.
        assertEquals(42L, map["timestamp"])
        assertEquals(false, map["is_mocked"])
        assertEquals(90.0, map["altitude"])
        // accuracy is a Float on Location but is stored as the Double 3.0.
        assertEquals(3.0, map["accuracy"])
        // speed was never set, so the key is left out instead of being stored as 0.
        assertFalse(map.containsKey("speed"))
    }

    @Test
    fun guardsReflectiveChecks() {
        assertTrue(WidgetHelper.guardedBoolean("tag") { true })
        assertFalse(WidgetHelper.guardedBoolean("tag") { false })
        // ClassNotFoundException is caught and becomes false, with or without a tag.
        assertFalse(WidgetHelper.guardedBoolean(null) { throw ClassNotFoundException("x") })
        // NoSuchMethodException is caught the same way.
        assertFalse(WidgetHelper.guardedBoolean("tag") { throw NoSuchMethodException("x") })
        // Other exceptions are not caught and reach the caller.
        assertThrows(IllegalStateException::class.java) { WidgetHelper.guardedBoolean("tag") { throw IllegalStateException() } }
    }

    @Test
    fun loadsDrawablesAndPicksElementsAndTypes() {
        assertTrue(WidgetHelper.loadDrawable(context, R.drawable.widget_tile) is BitmapDrawable)
        val set = CopyOnWriteArraySet<Any>(listOf("a", "b", "c"))
        // A Random with the same seed, drawing below 3, gives the index the helper is expected to
        // use, so the pick can be reproduced.
        val expected = listOf("a", "b", "c")[Random(7).nextInt(3)]
        assertEquals(expected, WidgetHelper.pickRandomElement(set, Random(7)))
        // An empty set throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { WidgetHelper.pickRandomElement(CopyOnWriteArraySet(), Random()) }
        val length = String::class.java.getMethod("length")
        // String.length() returns primitive int, which matches Int::class; Long::class does not
        // match.
        assertTrue(WidgetHelper.hasReturnType(length, Int::class))
        assertFalse(WidgetHelper.hasReturnType(length, Long::class))
    }

    @Test
    fun setsADisposableOnlyOnce() {
        val errors = mutableListOf<Throwable>()
        // Collects what RxJava reports to its plugin handler, so the protocol violation can be
        // checked; reset in finally restores the default.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val field = AtomicReference<Any?>()
            val first = Disposables.empty()
            // An empty field takes the disposable.
            WidgetHelper.setOnce(field, first, WidgetHelperTest::class.java)
            assertSame(first, field.get())
            val second = Disposables.empty()
            // A second set on a filled field disposes the newcomer, leaves the first in place and
            // reports one error.
            WidgetHelper.setOnce(field, second, WidgetHelperTest::class.java)
            assertTrue(second.isDisposed)
            assertFalse(first.isDisposed)
            // The error may arrive wrapped, so either it or its cause must be the
            // ProtocolViolationException.
            assertTrue((errors.single().cause ?: errors.single()) is ProtocolViolationException)
            // A cancelled target disposes the newcomer without a report.
            field.set(DisposableHelper.DISPOSED)
            val third = Disposables.empty()
            WidgetHelper.setOnce(field, third, WidgetHelperTest::class.java)
            assertTrue(third.isDisposed)
            // There is still one error: the DISPOSED case added none.
            assertEquals(1, errors.size)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun checksPermissionsAndTheirAppOps() {
        val permission = android.Manifest.permission.CAMERA
        // -1 while the permission is not granted.
        assertEquals(-1, WidgetHelper.checkPermissionOp(context, permission))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        // 0 once the permission is granted and its app op is allowed.
        assertEquals(0, WidgetHelper.checkPermissionOp(context, permission))
        // Sets the camera app op to MODE_IGNORED for this app's uid and package.
        context.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.permissionToOp(permission)!!, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        // -2 when the permission is granted but its app op is not allowed.
        assertEquals(-2, WidgetHelper.checkPermissionOp(context, permission))
    }

    @Test
    fun closesEveryCloseable() {
        val closed = mutableListOf<String>()
        // The first closeable throws IOException after recording; closeAll still closes the rest
        // and skips the null.
        WidgetHelper.closeAll(Closeable { closed += "a"; throw IOException() }, null, Closeable { closed += "b" })
        assertEquals(listOf("a", "b"), closed)
        // closeQuietly swallows IOException.
        WidgetHelper.closeQuietly(Closeable { throw IOException() })
        // Runtime exceptions from close are not swallowed.
        assertThrows(IllegalStateException::class.java) { WidgetHelper.closeQuietly(Closeable { throw IllegalStateException() }) }
    }

    @Test
    fun comparesPrefixesAndWidensArrays() {
        val bytes = byteArrayOf(1, 2, 3)
        assertTrue(WidgetHelper.startsWithBytes(bytes, byteArrayOf(1, 2)))
        // An empty prefix matches any array.
        assertTrue(WidgetHelper.startsWithBytes(bytes, ByteArray(0)))
        assertFalse(WidgetHelper.startsWithBytes(bytes, byteArrayOf(1, 3)))
        // A prefix longer than the array gives false, not an exception.
        assertFalse(WidgetHelper.startsWithBytes(bytes, byteArrayOf(1, 2, 3, 4)))
        assertFalse(WidgetHelper.startsWithBytes(bytes, null))
        // An IntArray is widened element by element, with the sign kept.
        assertArrayEquals(longArrayOf(1, -2), WidgetHelper.toLongArray(intArrayOf(1, -2)))
        val longs = longArrayOf(5)
        // A LongArray is returned as the same instance.
        assertSame(longs, WidgetHelper.toLongArray(longs))
        // Any other type gives null.
        assertNull(WidgetHelper.toLongArray("text"))
    }

    @Test
    fun copiesStreamsAndExactCounts() {
        // 20,000 bytes cycling through all byte values, so a dropped or reordered chunk changes
        // the result.
        val data = ByteArray(20_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        WidgetHelper.copyStream(ByteArrayInputStream(data), out)
        assertArrayEquals(data, out.toByteArray())
        val exact = ByteArrayOutputStream()
        // Copies exactly 10,000 of the 20,000 bytes; the output equals the first 10,000.
        WidgetHelper.copyExactly(ByteOrderedDataInputStream(ByteArrayInputStream(data)), ByteOrderedDataOutputStream(exact), 10_000)
        assertArrayEquals(data.copyOf(10_000), exact.toByteArray())
        // 5,000 bytes of input cannot supply 10,000, and copyExactly throws IOException instead of
        // copying less.
        assertThrows(IOException::class.java) {
            WidgetHelper.copyExactly(ByteOrderedDataInputStream(ByteArrayInputStream(data.copyOf(5000))), ByteOrderedDataOutputStream(ByteArrayOutputStream()), 10_000)
        }
    }

    @Test
    fun computesScrollExtentAndRange() {
        val start = View(context)
        val end = View(context)
        // The start view spans 10..60 and the end view 130..250, within a total space of 200.
        val orientation = object : OrientationHelper {
            override fun getDecoratedStart(view: View) = if (view === start) 10 else 130
            override fun getDecoratedEnd(view: View) = if (view === start) 60 else 250
            override fun getTotalSpace() = 200
        }
        // Two children and ten items; the same state drives every case except the empty one.
        val children = object : LayoutManager { override fun getChildCount() = 2 }
        val items = object : RecyclerState { override fun getItemCount() = 10 }
        val empty = object : RecyclerState { override fun getItemCount() = 0 }
        // With the flag true, the children run from 10 to 250, which is 240 px, and the extent
        // returned is 200, the total space.
        assertEquals(200, WidgetHelper.computeScrollExtent(items, orientation, start, end, children, true))
        // With the flag false, the range is the item count, 10.
        assertEquals(10, WidgetHelper.computeScrollRange(items, orientation, start, end, children, false))
        // With no items the extent is 0.
        assertEquals(0, WidgetHelper.computeScrollExtent(empty, orientation, start, end, children, true))
        // A null end view gives 0.
        assertEquals(0, WidgetHelper.computeScrollRange(items, orientation, start, null, children, false))
    }

    @Test
    fun matchesBytesThroughTheSubclass() {
        val helper = AacHelper(softwareOnly = true)
        // 0xC3 is -61 as a Byte; compareUtf8 masks it to 195, so it matches the expected 0xC3.
        assertTrue(helper.matchesAt(byteArrayOf(5, 0xC3.toByte()), 1, 0xC3))
        // 5 - 6 = -1, not zero, so there is no match.
        assertFalse(helper.matchesAt(byteArrayOf(5, 6), 0, 6))
    }
}
