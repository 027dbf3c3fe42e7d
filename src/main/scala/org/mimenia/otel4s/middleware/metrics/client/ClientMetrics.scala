package org.mimenia.otel4s.middleware.metrics.client

import cats.effect.Temporal
import org.mimenia.client.Client
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

/** Records http client metrics
  */
object ClientMetrics {

  /** Creates a client middleware which records http client metrics.
    *
    * @param config
    *   the configuration to use for the client middleware
    */
  def middleware[F[_]: Temporal: MeterProvider: ContextManager](
      config: ClientMetricsConfig
  ): F[Client[F] => Client[F]] =
    // The recorder is created once here, so every client wrapped by the returned function shares
    // it.
    ClientMetricsMiddleware.create[F](config)

}
