package org.mimenia.otel4s.middleware.client

import org.mimenia.RequestPrelude
import org.mimenia.otel4s.middleware.FilterResult
import org.mimenia.otel4s.middleware.trace.ErrorClassifier
import org.mimenia.otel4s.middleware.trace.SpanDataProvider

/** Configures the tracing of [[ClientInstrumentation]]: which requests are traced, which carry
  * the trace context, the span data and which responses are errors.
  */
final case class ClientTracingConfig(
    requestFilter: RequestPrelude => FilterResult,
    propagationFilter: RequestPrelude => FilterResult,
    spanDataProvider: SpanDataProvider,
    errorClassifier: ErrorClassifier,
)

object ClientTracingConfig {

  /** Traces and propagates every request; a status of 400 or more is an error. */
  val default: ClientTracingConfig = ClientTracingConfig(
    requestFilter = _ => FilterResult.Enabled,
    propagationFilter = _ => FilterResult.Enabled,
    spanDataProvider = SpanDataProvider.default,
    errorClassifier = (_, response) => response.status >= 400,
  )
}
