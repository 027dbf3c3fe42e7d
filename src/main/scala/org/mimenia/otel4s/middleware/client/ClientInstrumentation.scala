package org.mimenia.otel4s.middleware.client

import cats.effect.Temporal
import org.mimenia.client.Client
import org.mimenia.otel4s.middleware.metrics.client.ClientMetricsConfig
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.trace.Tracer

/** Traces and meters the requests that a client sends. */
object ClientInstrumentation {

  /** Creates a client middleware; every client wrapped by the returned function shares one
    * metrics recorder.
    */
  def middleware[F[_]: Temporal: MeterProvider: Tracer: ContextManager](
      metricsConfig: ClientMetricsConfig,
      tracingConfig: ClientTracingConfig,
  ): F[Client[F] => Client[F]] =
    ClientInstrumentationMiddleware.create[F](metricsConfig, tracingConfig)
}
