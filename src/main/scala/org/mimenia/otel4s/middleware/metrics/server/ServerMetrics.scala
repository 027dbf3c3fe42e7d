package org.mimenia.otel4s.middleware.metrics.server

import cats.effect.Temporal
import org.mimenia.HttpApp
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

/** The `ServerMetrics` middleware records the behavior of an HTTP server, that
  * is incoming HTTP requests.
  *
  * For example, the constructor {{{
  * ServerMetrics.middleware[IO](ServerMetricsConfig.default)
  * }}} installs such a middleware.
  *
  * [[ServerMetricsConfig ServerMetricsConfig]] configures the details.
  */
object ServerMetrics {
  /**
   * Returns an effect because the recorder is created once here, and every app wrapped by the
   * returned function shares it.
   */
  def middleware[F[_]: Temporal: MeterProvider: ContextManager](
      config: ServerMetricsConfig
  ): F[HttpApp[F] => HttpApp[F]] =
    ServerMetricsMiddleware.create(config)
}
