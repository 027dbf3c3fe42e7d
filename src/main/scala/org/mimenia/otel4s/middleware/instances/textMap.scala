/*
 * Lets otel4s propagators carry trace context in Headers. The getter returns the first value whose
 * name equals the key ignoring case; keys returns the names as stored.
 */
package org.mimenia.otel4s.middleware.instances

import org.mimenia.Headers
import org.typelevel.otel4s.context.propagation.TextMapGetter
import org.typelevel.otel4s.context.propagation.TextMapUpdater

/** Reads and writes trace context in headers; header names match case-insensitively. */
object textMap {
  implicit val headersTextMapGetter: TextMapGetter[Headers] =
    new TextMapGetter[Headers] {
      def get(carrier: Headers, key: String): Option[String] =
        carrier.headers.collectFirst { case (name, value) if name.equalsIgnoreCase(key) => value }

      def keys(carrier: Headers): Iterable[String] =
        carrier.headers.map(_._1)
    }

  implicit val headersTextMapUpdater: TextMapUpdater[Headers] =
    new TextMapUpdater[Headers] {
      def updated(carrier: Headers, key: String, value: String): Headers =
        // Every header whose name matches ignoring case is dropped before appending, so an
        // incoming "Traceparent" is replaced by one "traceparent" at the end.
        Headers(carrier.headers.filterNot(_._1.equalsIgnoreCase(key)) :+ (key -> value))
    }
}
