package org.mimenia.otel4s.middleware

/** What a request filter or a propagation filter decides for one request. */
sealed abstract class FilterResult(val isEnabled: Boolean)

object FilterResult {
  case object Enabled extends FilterResult(true)
  case object Disabled extends FilterResult(false)
}
