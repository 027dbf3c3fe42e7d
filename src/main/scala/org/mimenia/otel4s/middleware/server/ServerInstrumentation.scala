package org.mimenia.otel4s.middleware.server

import cats.effect.Temporal
import org.mimenia.HttpApp
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsConfig
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.trace.Tracer

/** Traces and meters the requests that an app handles. */
object ServerInstrumentation {

  /** Creates a server middleware; every app wrapped by the returned function shares one metrics
    * recorder.
    */
  def middleware[F[_]: Temporal: MeterProvider: Tracer: ContextManager](
      metricsConfig: ServerMetricsConfig,
      tracingConfig: ServerTracingConfig,
  ): F[HttpApp[F] => HttpApp[F]] =
    ServerInstrumentationMiddleware.create[F](metricsConfig, tracingConfig)
}
