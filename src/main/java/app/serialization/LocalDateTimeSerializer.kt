/*
 * Converts LocalDateTime to and from strings with exactly six fraction digits, described as a
 * primitive string. Deserializing never throws: input it can't read is logged and replaced with
 * the current local time.
 */
package app.serialization

import android.util.Log
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a Java [LocalDateTime] to and from a JSON string.
 * The expected format of the string is `yyyy-MM-dd'T'HH:mm:ss.SSSSSS`.
 */
class LocalDateTimeSerializer: KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Timestamp", PrimitiveKind.STRING)

    /**
     * The seconds must be followed by a dot and six digits, so a string ending at whole seconds or
     * with three fraction digits fails to parse.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
        .withLocale( Locale.getDefault() )
        .withZone( ZoneId.systemDefault() )

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(
            formatter.format(value)
        )
    }

    override fun deserialize(decoder: Decoder): LocalDateTime {
        // Declared outside try so the catch can log the raw text; it stays empty when decodeString
        // itself fails.
        var str = ""
        return try {
            str = decoder.decodeString()
            LocalDateTime.from(formatter.parse(str))
        }catch (e:Exception){
            Log.e("[quabeza]", "Could not parse date: " + str,e)
            // The fallback is taken from the device clock at decode time, so decoding the same bad
            // input twice gives different values.
            LocalDateTime.now();
        }
    }
}
