package org.mimenia.otel4s.middleware.trace

import org.mimenia.RequestPrelude
import org.mimenia.ResponsePrelude

/** Tells whether a response marks its span as an error. */
trait ErrorClassifier {
  def isError(request: RequestPrelude, response: ResponsePrelude): Boolean
}
