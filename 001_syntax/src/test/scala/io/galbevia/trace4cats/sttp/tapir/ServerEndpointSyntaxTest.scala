/*
 * The test checks that `traced` opens one SERVER span per call of the server logic, named from the
 * endpoint's method and path, and marks its status from the outcome. It calls the wrapped logic
 * directly with the `Try` monad on three inputs, then reads the finished spans back from an
 * in-memory exporter.
 */
package io.galbevia.trace4cats.sttp.tapir

import io.galbevia.trace4cats.sttp.tapir.syntax._
import io.opentelemetry.api.trace.{SpanKind, StatusCode}
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sttp.monad.TryMonad
import sttp.tapir._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class ServerEndpointSyntaxTest {
  @Test def tracesEachCallOfTheServerLogic(): Unit = {
    val exporter = InMemorySpanExporter.create()
    // The simple processor exports each span as soon as it ends, so the exporter holds the spans
    // in call order once each call has returned.
    val tracer = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().get("test")
    val failure = new IllegalStateException("boom")
    val traced = endpoint.get
      .in("hello")
      .in(query[String]("name"))
      .errorOut(stringBody)
      .out(stringBody)
      .serverLogic[Try] {
        // The three cases give an error output, a thrown exception and a success output.
        case "" => Success(Left("no name"))
        case "boom" => throw failure
        case name => Success(Right(s"hello $name"))
      }
      .traced(tracer)
    // With no security logic, the principal is `()`, which leaves a function from the query value
    // to `Try[Either[String, String]]`.
    val logic = traced.logic(TryMonad)(())

    assertEquals(Success(Right("hello ann")), logic("ann"))
    assertEquals(Success(Left("no name")), logic(""))
    // The exception thrown inside the logic comes back as a `Failure` holding that same instance,
    // rather than escaping the call.
    assertEquals(Failure(failure), logic("boom"))

    val spans = exporter.getFinishedSpanItems.asScala.toList
    assertEquals(List.fill(3)("GET /hello"), spans.map(_.getName))
    assertEquals(List.fill(3)(SpanKind.SERVER), spans.map(_.getKind))
    // A `Right` output leaves the status UNSET, while both a `Left` output and an exception set it
    // to ERROR.
    assertEquals(List(StatusCode.UNSET, StatusCode.ERROR, StatusCode.ERROR), spans.map(_.getStatus.getStatusCode))
    // Only the exception path records an event, via `recordException`.
    assertEquals(List(0, 0, 1), spans.map(_.getEvents.size))
    assertEquals("exception", spans(2).getEvents.get(0).getName)
  }
}
