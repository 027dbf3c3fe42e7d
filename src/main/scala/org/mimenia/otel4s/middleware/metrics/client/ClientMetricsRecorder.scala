/*
 * Adapts HttpMetrics for the client side and adds a slot per exchange for the response prelude.
 * start opens the shared exchange. observeResponse fills the slot and counts the response body,
 * and record reads the slot to pass the status on. If observeResponse never ran, the slot is None
 * and the record carries no status code.
 */
package org.mimenia.otel4s.middleware.metrics.client

import cats.Monad
import cats.effect.Ref
import cats.effect.Temporal
import cats.syntax.all._
import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.Response
import org.mimenia.ResponsePrelude
import org.mimenia.otel4s.middleware.metrics.HttpMetrics
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

import scala.concurrent.duration.FiniteDuration

/** Records the `http.client.*` metrics of the exchanges that a client sends. */
final class ClientMetricsRecorder[F[_]: Temporal] private (metrics: HttpMetrics[F]) {
  def isEnabled: F[Boolean] = metrics.isEnabled

  def start(request: Request[F], prelude: RequestPrelude): F[ClientMetricsRecorder.Exchange[F]] =
    for {
      exchange <- metrics.start(prelude)
      // The slot starts empty; it is set only by observeResponse.
      response <- Ref.of[F, Option[ResponsePrelude]](None)
    } yield new ClientMetricsRecorder.Exchange(exchange, response)
}

object ClientMetricsRecorder {
  def create[F[_]: Temporal: MeterProvider: ContextManager](
      config: ClientMetricsConfig
  ): F[ClientMetricsRecorder[F]] =
    HttpMetrics.create[F]("client").map(new ClientMetricsRecorder(_))

  /** One exchange in progress; it keeps the response status for the record. */
  final class Exchange[F[_]: Monad] private[ClientMetricsRecorder] (
      metrics: HttpMetrics[F]#Exchange,
      response: Ref[F, Option[ResponsePrelude]],
  ) {
    def hasResponse: F[Boolean] = response.get.map(_.nonEmpty)

    def observeRequest(request: Request[F]): Request[F] = metrics.observeRequest(request)

    def observeResponse(request: RequestPrelude, value: Response[F]): F[Response[F]] =
      // The prelude is stored before the wrapped response is returned, so a record made while the
      // body streams already sees the status.
      response.set(Some(value.responsePrelude)).as(value.withBodyStream(metrics.observeResponse(value)))

    def record(elapsed: FiniteDuration, error: Option[Throwable]): F[Unit] =
      response.get.flatMap(metrics.record(elapsed, _, error))
  }
}
