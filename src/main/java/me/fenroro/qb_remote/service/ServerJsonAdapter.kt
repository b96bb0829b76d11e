/*
 * Converts Server to and from a JSON object with nine named fields, reading each value through a
 * Moshi adapter for its type. fromJson records in a bit mask which fields appeared. When all nine
 * are present it calls the Server constructor directly. Otherwise it passes the mask to Kotlin's
 * synthetic default-argument constructor, which is looked up by reflection once and then cached,
 * so any missing field takes Server's declared default. toJson writes every field in one fixed
 * order.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Server>() {
  /**
   * The order here fixes the numbers that selectName returns below: 0 is id, and so on through 8
   * for password.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "scheme", "host",
      "port", "path", "trustCertificates", "username", "password")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Adapters are shared by field type, and the name argument only labels error messages, so this
   * one also reads and writes path, username and password.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "port")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "trustCertificates")

  /**
   * Filled by the first fromJson call that meets a missing field. Two threads may both look it up,
   * and whichever result is stored works.
   */
  @Volatile
  private var constructorRef: Constructor<Server>? = null

  override fun fromJson(reader: JsonReader): Server {
    // These starting values are only placeholders: a field absent from the JSON keeps its mask bit
    // set, and the default constructor then ignores the value passed for it.
    var id: Int? = 0
    var name: String? = null
    var scheme: String? = null
    var host: String? = null
    var port: String? = null
    var path: String? = null
    var trustCertificates: Boolean? = false
    var username: String? = null
    var password: String? = null

    reader.beginObject()
    // Every bit starts set, and reading field i clears bit i, so the low nine bits end up marking
    // exactly the fields the JSON left out.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null for a non-null field fails with an error that names the field.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          scheme = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scheme", "scheme",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host", "host", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // An explicit JSON null still clears the bit, so port becomes null, whereas an absent
          // port takes the declared default.
          port = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          path = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          trustCertificates = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "trustCertificates", "trustCertificates", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          password = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffe00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Server(
          id = id!!,
          name = name!!,
          scheme = scheme!!,
          host = host!!,
          port = port,
          path = path,
          trustCertificates = trustCertificates!!,
          username = username,
          password = password
      )
    } else {
      // Reuse the same reflective constructor across instances
      val localConstructor: Constructor<Server> = this.constructorRef ?:
          Server::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Example: JSON without port and path leaves bits 4 and 5 set, giving mask 0xfffffe30, so
      // only those two parameters fall back to their defaults. The trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          id,
          name,
          scheme,
          host,
          port,
          path,
          trustCertificates,
          username,
          password,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: Server?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Each field is written in the same order as options, and nullable fields go through
    // nullableStringAdapter even when they are null.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("scheme")
    stringAdapter.toJson(writer, value.scheme)
    writer.name("host")
    stringAdapter.toJson(writer, value.host)
    writer.name("port")
    nullableStringAdapter.toJson(writer, value.port)
    writer.name("path")
    nullableStringAdapter.toJson(writer, value.path)
    writer.name("trustCertificates")
    booleanAdapter.toJson(writer, value.trustCertificates)
    writer.name("username")
    nullableStringAdapter.toJson(writer, value.username)
    writer.name("password")
    nullableStringAdapter.toJson(writer, value.password)
    writer.endObject()
  }

  /**
   * Capacity 28 is the exact length of GeneratedJsonAdapter(Server): 21 + 6 + 1 characters.
   */
  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Server").append(')') }
}
