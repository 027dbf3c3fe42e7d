package org.mimenia.otel4s.middleware.metrics.client

import org.mimenia.RequestPrelude
import org.mimenia.otel4s.middleware.FilterResult

/** Configures [[ClientMetrics]]: `requestFilter` tells which requests are recorded. */
final case class ClientMetricsConfig(requestFilter: RequestPrelude => FilterResult)

object ClientMetricsConfig {

  /** Records every request. */
  val default: ClientMetricsConfig = ClientMetricsConfig(_ => FilterResult.Enabled)
}
