package io.galbevia.trace4cats.sttp.tapir

import io.opentelemetry.api.trace.{SpanKind, StatusCode, Tracer}
import sttp.monad.MonadError
import sttp.tapir.server.ServerEndpoint

/** Tracing syntax for tapir server endpoints. */
trait ServerEndpointSyntax {

  implicit class TracedServerEndpoint[A, U, I, E, O, R, F[_]](serverEndpoint: ServerEndpoint.Full[A, U, I, E, O, R, F]) {

    /** The same endpoint and security logic, with each call of the server logic run inside a server span named by
      * the endpoint's short description. An error output or an exception sets the span's status to ERROR; the span
      * ends on every path.
      */
    def traced(tracer: Tracer): ServerEndpoint.Full[A, U, I, E, O, R, F] = {
      val spanName = serverEndpoint.showShort
      ServerEndpoint(
        serverEndpoint.endpoint,
        serverEndpoint.securityLogic,
        (monad: MonadError[F]) =>
          (principal: U) =>
            (input: I) =>
              monad.flatMap(monad.eval(tracer.spanBuilder(spanName).setSpanKind(SpanKind.SERVER).startSpan())) { span =>
                val result = monad.handleError(serverEndpoint.logic(monad)(principal)(input)) { case e =>
                  span.recordException(e)
                  span.setStatus(StatusCode.ERROR)
                  monad.error(e)
                }
                val withStatus = monad.map(result) { output =>
                  if (output.isLeft) span.setStatus(StatusCode.ERROR)
                  output
                }
                monad.ensure(withStatus, monad.eval(span.end()))
              }
      )
    }
  }
}
