/*
 * The tests check the Scala `Status` message against the protobuf wire format and against the Java
 * `Status` class, encoding in both directions. They also cover the decoding rules for unknown
 * fields, unrecognized enum numbers, repeated scalar fields and malformed strings. Reflection
 * through the Scala descriptors, the `PMessage` round trip and the text format are tested as well.
 */
package io.opentelemetry.proto.trace.v1.trace

import com.google.protobuf.InvalidProtocolBufferException
import io.opentelemetry.proto.trace.v1.{Status => JavaStatus}
import io.opentelemetry.proto.trace.v1.trace.Status.{DeprecatedStatusCode, StatusCode}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalapb.descriptors.{PEnum, PMessage, PString}

class StatusTest {
  /**
   * The fields are numbered 1, 2 and 3 in this order, as the descriptor test confirms.
   */
  private val status = Status(DeprecatedStatusCode.DEPRECATED_STATUS_CODE_NOT_FOUND, "missing", StatusCode.STATUS_CODE_ERROR)

  @Test def encodesAndInteroperatesWithTheJavaClass(): Unit = {
    // Fields at their default value are not written, so a default message encodes to zero bytes.
    assertArrayEquals(Array.emptyByteArray, Status().toByteArray)
    assertEquals(0, Status().serializedSize)

    val bytes = status.toByteArray
    // Tag 8 is field 1 as a varint, followed by the deprecated code's number. Tag 18 is field 2,
    // length-delimited, with length 7 for "missing". Tag 24 is field 3 as a varint, followed by 2
    // for STATUS_CODE_ERROR.
    assertArrayEquals(Array[Byte](8, 5, 18, 7) ++ "missing".getBytes("UTF-8") ++ Array[Byte](24, 2), bytes)
    assertEquals(bytes.length, status.serializedSize)

    val java = JavaStatus.parseFrom(bytes)
    assertEquals(JavaStatus.DeprecatedStatusCode.DEPRECATED_STATUS_CODE_NOT_FOUND, java.getDeprecatedCode)
    assertEquals("missing", java.getMessage)
    assertEquals(JavaStatus.StatusCode.STATUS_CODE_ERROR, java.getCode)

    val fromJava = JavaStatus.newBuilder().setMessage("ok").setCode(JavaStatus.StatusCode.STATUS_CODE_OK).build()
    assertEquals(Status(message = "ok", code = StatusCode.STATUS_CODE_OK), Status.parseFrom(fromJava.toByteArray))
  }

  @Test def followsTheDecodingRules(): Unit = {
    // field 9 as a varint is unknown to Status
    val withUnknown = Status.parseFrom(status.toByteArray ++ Array[Byte](72, 1))
    assertEquals(status.message, withUnknown.message)
    assertNotEquals(scalapb.UnknownFieldSet.empty, withUnknown.unknownFields)
    // Unknown fields are kept and written back after the known ones, so re-encoding reproduces the
    // input exactly.
    assertArrayEquals(status.toByteArray ++ Array[Byte](72, 1), withUnknown.toByteArray)

    // Enum numbers outside the defined values decode to `Unrecognized` carrying the raw number,
    // and they re-encode unchanged.
    val unrecognized = Status.parseFrom(Array[Byte](8, 40, 24, 7))
    assertEquals(DeprecatedStatusCode.Unrecognized(40), unrecognized.deprecatedCode)
    assertEquals(StatusCode.Unrecognized(7), unrecognized.code)
    assertArrayEquals(Array[Byte](8, 40, 24, 7), unrecognized.toByteArray)

    // Field 3 appears twice, first 2 and then 1; the last value wins.
    assertEquals(StatusCode.STATUS_CODE_OK, Status.parseFrom(Array[Byte](24, 2, 24, 1)).code)

    // The single byte 0xff is not valid UTF-8, so decoding the string field fails.
    assertThrows(classOf[InvalidProtocolBufferException], () => Status.parseFrom(Array[Byte](18, 1, 0xff.toByte)))
  }

  @Test def reflectsThroughItsDescriptors(): Unit = {
    val fields = Status.scalaDescriptor.fields
    assertEquals(Seq("deprecated_code", "message", "code"), fields.map(_.name))
    assertEquals(PEnum(DeprecatedStatusCode.DEPRECATED_STATUS_CODE_NOT_FOUND.scalaValueDescriptor), status.getField(fields(0)))
    assertEquals(PString("missing"), status.getField(fields(1)))
    assertEquals(PEnum(StatusCode.STATUS_CODE_ERROR.scalaValueDescriptor), status.getField(fields(2)))
    assertEquals("STATUS_CODE_ERROR", StatusCode.javaDescriptor.findValueByNumber(2).getName)

    // `getFieldByNumber` gives null for fields at their default value, and the plain Scala value
    // otherwise.
    assertNull(Status().getFieldByNumber(1))
    assertNull(Status().getFieldByNumber(2))
    assertNull(Status().getFieldByNumber(3))
    assertEquals("missing", status.getFieldByNumber(2))

    assertEquals(status, Status.messageReads.read(status.toPMessage))
    // This field belongs to another message in the file, so reading it as a `Status` is rejected.
    val otherMessage = TraceProto.scalaDescriptor.messages(0).fields.head
    assertThrows(classOf[IllegalArgumentException], () => Status.messageReads.read(PMessage(Map(otherMessage -> PString("x")))))
    assertThrows(classOf[RuntimeException], () => Status.messageReads.read(PString("x")))
  }

  /**
   * Text format prints enums by name and strings quoted, one field per line.
   */
  @Test def printsTextFormat(): Unit =
    assertEquals(
      "deprecated_code: DEPRECATED_STATUS_CODE_NOT_FOUND\nmessage: \"missing\"\ncode: STATUS_CODE_ERROR\n",
      status.toProtoString
    )
}
