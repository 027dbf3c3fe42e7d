/*
 * Holds the four HTTP instruments of one side and hands out a tracker per exchange. create builds
 * the instruments and start increments the active-request counter. The returned Exchange wraps the
 * bodies so that their bytes are counted as they stream, and its record decrements the counter and
 * records duration and sizes. active_requests returns to zero only if record runs once for each
 * start.
 */
package org.mimenia.otel4s.middleware.metrics

import cats.effect.Ref
import cats.effect.Temporal
import cats.syntax.all._
import cats.~>
import fs2.Stream
import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.Response
import org.mimenia.ResponsePrelude
import org.typelevel.otel4s.Attribute
import org.typelevel.otel4s.Attributes
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.Histogram
import org.typelevel.otel4s.metrics.Meter
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.metrics.UpDownCounter

import scala.concurrent.duration.FiniteDuration

/** The OpenTelemetry HTTP instruments of one side of an exchange (`http.client.*` or
  * `http.server.*`), made once and shared by every exchange that a recorder starts.
  */
final class HttpMetrics[F[_]: Temporal: ContextManager] private (
    meter: Meter[F],
    duration: Histogram[F, Double],
    activeRequests: UpDownCounter[F, Long],
    requestBodySize: Histogram[F, Long],
    responseBodySize: Histogram[F, Long],
) {
  def isEnabled: F[Boolean] = meter.meta.isEnabled

  /** Captures the current context for the exchange and counts its request as active. */
  def start(prelude: RequestPrelude): F[HttpMetrics[F]#Exchange] =
    for {
      // captureScope yields a function that runs an action in the context current at start. Both
      // the increment and the later record use it, even when record is called from elsewhere.
      runInContext <- ContextManager[F].captureScope
      requestBytes <- Ref.of[F, Long](0L)
      responseBytes <- Ref.of[F, Long](0L)
      method = Attribute("http.request.method", prelude.method)
      // The counter carries only the method, and record decrements with the same attribute, so
      // each method's sum nets back to its earlier value.
      _ <- runInContext(activeRequests.inc(method))
    } yield new Exchange(runInContext, method, requestBytes, responseBytes)

  /** One exchange in progress: counts the body bytes as they stream. */
  final class Exchange(
      val runInContext: F ~> F,
      method: Attribute[String],
      requestBytes: Ref[F, Long],
      responseBytes: Ref[F, Long],
  ) {
    def observeRequest(request: Request[F]): Request[F] =
      request.withBodyStream(count(request.body, requestBytes))

    def observeResponse(response: Response[F]): Stream[F, Byte] =
      count(response.body, responseBytes)

    /** Ends the active count and records the duration and both body sizes. */
    def record(elapsed: FiniteDuration, response: Option[ResponsePrelude], error: Option[Throwable]): F[Unit] =
      // The method is always present, the status only when a response prelude is given, and
      // error.type only on failure. A 201 with no error gives method and status 201.
      runInContext {
        val attributes = Attributes(method) ++
          Attributes.from(response.map(r => Attribute("http.response.status_code", r.status.toLong))) ++
          Attributes.from(error.map(e => Attribute("error.type", e.getClass.getName)))

        for {
          // The sizes are read when record runs, so they count only the bytes streamed by then; a
          // body that was never pulled records 0.
          requestSize <- requestBytes.get
          responseSize <- responseBytes.get
          _ <- activeRequests.dec(method)
          // The elapsed time is converted from nanoseconds to seconds, so 1,500,000,000 ns records
          // as 1.5.
          _ <- duration.record(elapsed.toNanos.toDouble / 1e9, attributes)
          _ <- requestBodySize.record(requestSize, attributes)
          _ <- responseBodySize.record(responseSize, attributes)
        } yield ()
      }

    private def count(body: Stream[F, Byte], bytes: Ref[F, Long]): Stream[F, Byte] =
      // Counting per chunk adds the chunk size once instead of updating the Ref per byte, and
      // unchunks leaves the emitted bytes unchanged.
      body.chunks.evalTap(chunk => bytes.update(_ + chunk.size)).unchunks
  }
}

object HttpMetrics {

  /** Makes the instruments of one side, `"client"` or `"server"`. */
  def create[F[_]: Temporal: MeterProvider: ContextManager](side: String): F[HttpMetrics[F]] =
    for {
      // Both sides use one meter under a fixed name, and side only changes the instrument names;
      // "client" gives http.client.request.duration.
      meter <- MeterProvider[F].get("org.mimenia.otel4s.middleware")
      duration <- meter.histogram[Double](s"http.$side.request.duration").withUnit("s").create
      activeRequests <- meter.upDownCounter[Long](s"http.$side.active_requests").withUnit("{request}").create
      requestBodySize <- meter.histogram[Long](s"http.$side.request.body.size").withUnit("By").create
      responseBodySize <- meter.histogram[Long](s"http.$side.response.body.size").withUnit("By").create
    } yield new HttpMetrics(meter, duration, activeRequests, requestBodySize, responseBodySize)
}
