package org.mimenia.otel4s.middleware.server

import org.mimenia.RequestPrelude
import org.mimenia.otel4s.middleware.FilterResult
import org.mimenia.otel4s.middleware.trace.ErrorClassifier
import org.mimenia.otel4s.middleware.trace.SpanDataProvider

/** Configures the tracing of [[ServerInstrumentation]]: which requests are traced, which
  * responses carry the trace context, the span data and which responses are errors.
  */
final case class ServerTracingConfig(
    requestFilter: RequestPrelude => FilterResult,
    reversePropagationFilter: RequestPrelude => FilterResult,
    spanDataProvider: SpanDataProvider,
    errorClassifier: ErrorClassifier,
)

object ServerTracingConfig {

  /** Traces every request and answers with its trace context; a status of 500 or more is an
    * error.
    */
  val default: ServerTracingConfig = ServerTracingConfig(
    requestFilter = _ => FilterResult.Enabled,
    reversePropagationFilter = _ => FilterResult.Enabled,
    spanDataProvider = SpanDataProvider.default,
    errorClassifier = (_, response) => response.status >= 500,
  )
}
