/*
 * The server-side counterpart of ClientMetricsRecorder, without its response slot. start returns
 * the HttpMetrics exchange itself, so the status reaches record only through the prelude that the
 * caller passes in.
 */
package org.mimenia.otel4s.middleware.metrics.server

import cats.effect.Temporal
import cats.syntax.all._
import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.otel4s.middleware.metrics.HttpMetrics
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

/** Records the `http.server.*` metrics of the exchanges that a server handles. */
final class ServerMetricsRecorder[F[_]] private (metrics: HttpMetrics[F]) {
  def isEnabled: F[Boolean] = metrics.isEnabled

  def start(request: Request[F], prelude: RequestPrelude): F[ServerMetricsRecorder.Exchange[F]] =
    metrics.start(prelude)
}

object ServerMetricsRecorder {
  /**
   * This is an alias, not a wrapper: a server exchange is exactly the HttpMetrics exchange.
   */
  type Exchange[F[_]] = HttpMetrics[F]#Exchange

  def create[F[_]: Temporal: MeterProvider: ContextManager](
      config: ServerMetricsConfig
  ): F[ServerMetricsRecorder[F]] =
    HttpMetrics.create[F]("server").map(new ServerMetricsRecorder(_))
}
