/*
 * Wraps a client so that each request is timed from just before the inner client runs until the
 * exchange ends. This happens only while the recorder is enabled and the config's request filter
 * allows the request. A Lifecycle holds the start time and a claim flag shared by three exits:
 * release with no response, release of the response, and end of the body stream. The first exit to
 * claim the flag records the duration and any error, and later exits do nothing.
 */
package org.mimenia
package otel4s
package middleware
package metrics
package client

import cats.effect.Ref
import cats.effect.Resource
import cats.effect.Resource.ExitCase
import cats.effect.Temporal
import cats.syntax.all._
import fs2.Stream
import org.mimenia.client.Client
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider

import scala.concurrent.duration.FiniteDuration

private[client] object ClientMetricsMiddleware {

  def create[F[_]: Temporal: MeterProvider: ContextManager](
      config: ClientMetricsConfig
  ): F[Client[F] => Client[F]] =
    ClientMetricsRecorder.create[F](config).map(wrap[F](_, config))

  def wrap[F[_]: Temporal](
      recorder: ClientMetricsRecorder[F],
      config: ClientMetricsConfig,
  ): Client[F] => Client[F] = { client =>
    def metered(request: Request[F], prelude: RequestPrelude): Resource[F, Response[F]] = {
      Resource
        .makeCase(for {
          started <- Temporal[F].monotonic
          claimed <- Ref.of[F, Boolean](false)
          recording <- recorder.start(request, prelude)
        } yield new Lifecycle(started, claimed, recording)) { (lifecycle, exit) =>
          // once a response exists, the body stream or the response release records the exchange
          lifecycle.recording.hasResponse.ifM(
            Temporal[F].unit,
            lifecycle.finish(exit match {
              // Only an errored exit passes its error on, so success and cancellation before a
              // response are recorded without one.
              case ExitCase.Errored(error) => Some(error)
              case _ => None
            }),
          )
        }
        .flatMap { lifecycle =>
          client
            .run(lifecycle.recording.observeRequest(request))
            .flatMap { response =>
              // Releasing the response also calls finish, alongside the body stream's finalizer,
              // and the claim flag keeps only the first of them.
              Resource.make(
                lifecycle.recording
                  .observeResponse(prelude, response)
                  .map(response => response.withBodyStream(lifecycle.observe(response.body)))
              )(_ => lifecycle.finish(None))
            }
        }
    }

    Client { request =>
      // The recorder's enabled state is read for every request, and when it is off the request
      // goes straight to the inner client.
      Resource.eval(recorder.isEnabled).flatMap {
        case true =>
          val prelude: RequestPrelude = request.requestPrelude
          if (config.requestFilter(prelude).isEnabled) metered(request, prelude) else client.run(request)
        case false => client.run(request)
      }
    }
  }

  /** Records a single exchange at most once, whichever of its ends comes first. */
  final private class Lifecycle[F[_]: Temporal](
      started: FiniteDuration,
      claimed: Ref[F, Boolean],
      val recording: ClientMetricsRecorder.Exchange[F],
  ) {
    /**
     * getAndSet makes only the first caller record, and uncancelable stops cancellation from
     * landing between claiming and recording, which would leave a claimed exchange unrecorded.
     */
    def finish(error: Option[Throwable]): F[Unit] =
      Temporal[F].uncancelable { _ =>
        claimed
          .getAndSet(true)
          .ifM(
            Temporal[F].unit,
            Temporal[F].monotonic.flatMap { ended =>
              recording.record(ended - started, error)
            },
          )
      }

    def observe(body: Stream[F, Byte]): Stream[F, Byte] =
      Stream.eval(Ref.of[F, Option[Throwable]](None)).flatMap { error =>
        // A body failure is saved before it is raised again, so the finalizer records that error
        // along with the duration.
        body.scope
          .handleErrorWith(cause => Stream.exec(error.set(Some(cause))) ++ Stream.raiseError[F](cause))
          .onFinalize(error.get.flatMap(finish))
      }
  }
}
