package org.mimenia.otel4s.middleware.metrics.server

import org.mimenia.RequestPrelude
import org.mimenia.otel4s.middleware.FilterResult

/** Configures [[ServerMetrics]]: `requestFilter` tells which requests are recorded. */
final case class ServerMetricsConfig(requestFilter: RequestPrelude => FilterResult)

object ServerMetricsConfig {

  /** Records every request. */
  val default: ServerMetricsConfig = ServerMetricsConfig(_ => FilterResult.Enabled)
}
