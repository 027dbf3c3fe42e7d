/*
 * Times and records each HTTP exchange that the recorder and the config's request filter enable.
 * create builds the recorder, then wrap installs it. A Lifecycle shares one claim flag between the
 * app's failure or cancellation and the end of the response body stream, so each exchange is
 * recorded at most once.
 */
package org.mimenia.otel4s.middleware.metrics.server

import cats.effect.Outcome
import cats.effect.Ref
import cats.effect.Temporal
import cats.effect.syntax.all._
import cats.syntax.all._
import fs2.Stream
import org.mimenia.HttpApp
import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.Response
import org.mimenia.ResponsePrelude
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

import scala.concurrent.duration.FiniteDuration

private[server] object ServerMetricsMiddleware {
  def create[F[_]: Temporal: MeterProvider: ContextManager](
      config: ServerMetricsConfig
  ): F[HttpApp[F] => HttpApp[F]] =
    ServerMetricsRecorder
      .create(config)
      .map(wrap(_, config))

  def wrap[F[_]: Temporal](
      recorder: ServerMetricsRecorder[F],
      config: ServerMetricsConfig,
  ): HttpApp[F] => HttpApp[F] = {

    def metered(app: HttpApp[F])(request: Request[F], prelude: RequestPrelude): F[Response[F]] =
      // an uncancelable block to ensure the seemingly atomic steps below are truly so
      Temporal[F].uncancelable { poll =>
        for {
          started <- Temporal[F].monotonic
          // Shared with Lifecycle.finish; it is set by whichever path records first.
          claimed <- Ref.of[F, Boolean](false)
          recording <- recorder.start(request, prelude)

          lifecycle = new Lifecycle(started, claimed, recording)
          // Success records nothing here: the response is recorded when its body stream ends, so
          // the duration includes streaming the body.
          response <- poll(app(recording.observeRequest(request))).guaranteeCase {
            case Outcome.Errored(error) => lifecycle.finish(response = None, error = Some(error))
            case Outcome.Canceled() => lifecycle.finish(response = None, error = None)
            case Outcome.Succeeded(_) => Temporal[F].unit
          }
        } yield response.withBodyStream(lifecycle.observe(response))
      }

    app =>
      HttpApp { request =>
        // When the recorder is disabled or the request is filtered out, the request goes straight
        // to the app with no timing or exchange.
        recorder.isEnabled.ifM(
          ifTrue = {
            val prelude = request.requestPrelude
            if (!config.requestFilter(prelude).isEnabled)
              app(request)
            else
              metered(app)(request, prelude)
          },

          ifFalse = app(request),
        )
      }
  }

  /**
   * Holds the per-request state that the app's outcome handler and the body finalizer share.
   */
  final private class Lifecycle[F[_]: Temporal](
      started: FiniteDuration,
      claimed: Ref[F, Boolean],
      recording: ServerMetricsRecorder.Exchange[F],
  ) {
    // the first caller claims the exchange, so it is recorded at most once
    def finish(response: Option[ResponsePrelude], error: Option[Throwable]): F[Unit] =
      Temporal[F].uncancelable { _ =>
        // getAndSet returns the old value, so only the first caller sees false and records; later
        // calls do nothing.
        claimed
          .getAndSet(true)
          .ifM(
            ifTrue = Temporal[F].unit,
            ifFalse = Temporal[F].monotonic.flatMap { ended =>
              recording.record(ended - started, response, error)
            },
          )
      }

    def observe(response: Response[F]): Stream[F, Byte] = {
      val prelude = response.responsePrelude
      val body = recording.observeResponse(response)

      // The ref captures a body-stream error so the finalizer can pass it to finish along with the
      // response prelude; the error is still re-raised to the stream's consumer.
      Stream.eval(Ref.of[F, Option[Throwable]](None)).flatMap { error =>
        body
          .translate(recording.runInContext)
          .scope
          .handleErrorWith(cause => Stream.exec(error.set(Some(cause))) ++ Stream.raiseError[F](cause))
          .onFinalize(error.get.flatMap(finish(Some(prelude), _)))
      }
    }
  }
}
