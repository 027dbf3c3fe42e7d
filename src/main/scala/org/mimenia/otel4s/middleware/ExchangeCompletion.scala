package org.mimenia.otel4s.middleware

import cats.effect.Ref
import cats.effect.Temporal
import cats.effect.syntax.all._
import cats.syntax.all._

import scala.concurrent.duration.FiniteDuration

/** Finishes one exchange at most once, whichever of its ends calls `finish` first: metrics are
  * recorded first, and the tracing finish runs even when recording fails.
  */
final class ExchangeCompletion[F[_]: Temporal] private (
    started: ExchangeCompletion.Started,
    claimed: Ref[F, Boolean],
    recordMetrics: ExchangeCompletion.Terminal => F[Unit],
    finishTracing: ExchangeCompletion.Terminal => F[Unit],
) {
  def finish(error: Option[Throwable]): F[Unit] =
    // Uncancelable so that claiming the exchange and finishing it happen together.
    Temporal[F].uncancelable { _ =>
      claimed
        .getAndSet(true)
        .ifM(
          Temporal[F].unit,
          (Temporal[F].monotonic, Temporal[F].realTime).flatMapN { (ended, timestamp) =>
            val terminal = ExchangeCompletion.Terminal(ended - started.monotonic, timestamp, error)
            recordMetrics(terminal).guarantee(finishTracing(terminal))
          },
        )
    }
}

object ExchangeCompletion {

  /** The start of an exchange: the wall clock `timestamp` starts the span, the monotonic time
    * measures the elapsed time.
    */
  final case class Started(timestamp: FiniteDuration, monotonic: FiniteDuration)

  /** The end of an exchange, with the error that ended it, if any. */
  final case class Terminal(elapsed: FiniteDuration, timestamp: FiniteDuration, error: Option[Throwable])

  def started[F[_]: Temporal]: F[Started] =
    (Temporal[F].realTime, Temporal[F].monotonic).mapN(Started.apply)

  def create[F[_]: Temporal](
      started: Started,
      recordMetrics: Terminal => F[Unit],
      finishTracing: Terminal => F[Unit],
  ): F[ExchangeCompletion[F]] =
    Ref.of[F, Boolean](false).map(new ExchangeCompletion(started, _, recordMetrics, finishTracing))
}
