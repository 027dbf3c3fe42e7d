/*
 * Wraps a client so each request can be traced as a client span, recorded as metrics, or both,
 * decided per request from the enabled flags and request filters. apply checks which signals are
 * on, and instrument builds an Exchange inside a resource, then runs propagation, the base client
 * and response observation in the span's captured scope. The Exchange passes terminal data
 * (elapsed time, error, timestamp) through ExchangeCompletion to both the metrics recording and
 * the span finish. Who finishes depends on the outcome: without a response, the acquisition
 * release finishes; with one, the response release and the body finalizer do.
 */
package org.mimenia
package otel4s
package middleware
package client

import cats.arrow.FunctionK
import cats.effect.Ref
import cats.effect.Resource
import cats.effect.Temporal
import cats.effect.syntax.all._
import cats.syntax.all._
import fs2.Stream
import org.mimenia.client.Client
import org.mimenia.otel4s.middleware.instances.textMap._
import org.mimenia.otel4s.middleware.metrics.client._
import org.typelevel.otel4s.Attributes
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.trace.Span
import org.typelevel.otel4s.trace.SpanKind
import org.typelevel.otel4s.trace.StatusCode
import org.typelevel.otel4s.trace.Tracer

private[client] final class ClientInstrumentationMiddleware[
    F[_]: Temporal: Tracer: ContextManager
] private (
    recorder: ClientMetricsRecorder[F],
    metricsConfig: ClientMetricsConfig,
    tracingConfig: ClientTracingConfig,
) {

  def apply(base: Client[F]): Client[F] =
    Client[F] { request =>
      // Both enablement checks are evaluated on every request, not once when the middleware is
      // built.
      Resource
        .eval((recorder.isEnabled, Tracer[F].meta.isEnabled).tupled)
        .flatMap {
          // With both signals off, no filter is consulted and the request goes straight to the
          // base client.
          case (false, false) => base.run(request)
          case (metricsEnabled, tracingEnabled) =>
            val prelude = request.requestPrelude

            // A filter is consulted only when its signal is enabled. For example, metrics on,
            // tracing off and an enabled metrics filter give metered = true and traced = false, so
            // only metrics are recorded.
            val metered = metricsEnabled && metricsConfig.requestFilter(prelude).isEnabled
            val traced = tracingEnabled && tracingConfig.requestFilter(prelude).isEnabled

            if (!metered && !traced) {
              base.run(request)
            } else {
              instrument(base, request, prelude, metered, traced)
            }
        }
    }

  private def instrument(
      base: Client[F],
      request: Request[F],
      prelude: RequestPrelude,
      metered: Boolean,
      traced: Boolean,
  ): Resource[F, Response[F]] =
    for {
      // makeCase passes the exit case to the release step, so a failure in propagation or in the
      // base client reaches completion with its error.
      exchange <- Resource
        .makeCase(startExchange(request, prelude, metered, traced)) {
          (exchange, exit) => exchange.finishAcquisition(exit)
        }
      // Propagation runs in the span's scope, so the injected headers name the new span as parent.
      outgoing <- Resource.eval(exchange.runInContext(propagateRequest(request, prelude, traced)))
      // mapK runs every effect of the base client inside the captured scope.
      response <- base
        .run(exchange.observeRequest(outgoing))
        .mapK(exchange.runInContext)
      // This resource is released before the exchange resource. By the time finishAcquisition
      // runs, a response has already been observed, so it does nothing.
      observed <- exchange.observeResponse(prelude, response)
    } yield observed

  private def propagateRequest(
      request: Request[F],
      prelude: RequestPrelude,
      traced: Boolean,
  ): F[Request[F]] =
    if (traced && tracingConfig.propagationFilter(prelude).isEnabled) {
      // Propagating into empty headers returns only the new headers, which are appended to the
      // existing ones. If none are produced, the request is returned unchanged.
      Tracer[F].propagate(Headers.empty).map { propagated =>
        if (propagated.headers.isEmpty) request
        else request.withHeaders(request.headers ++ propagated)
      }
    } else {
      request.pure[F]
    }

  private def startSpan(
      request: Request[F],
      start: ExchangeCompletion.Started,
  ): F[Span[F]] = {
    val provider = tracingConfig.spanDataProvider
    // The provider only sees the request with its body replaced by an empty stream, so building
    // attributes cannot read the body.
    val noBody = request.withBodyStream(Stream.empty)
    val shared = provider.processSharedData(noBody)

    Tracer[F]
      .spanBuilder(provider.spanName(noBody, shared))
      .modifyState(_.withSpanKind(SpanKind.Client))
      .modifyState(_.addAttributes(provider.requestAttributes(noBody, shared)))
      .modifyState(_.withStartTimestamp(start.timestamp))
      .build
      .startUnmanaged
  }

  private def startExchange(
      request: Request[F],
      prelude: RequestPrelude,
      metered: Boolean,
      traced: Boolean,
  ): F[ClientInstrumentationMiddleware.Exchange[F]] =
    for {
      start <- ExchangeCompletion.started[F]
      maybeSpan <-
        if (traced) startSpan(request, start).map(_.some)
        else none[Span[F]].pure[F]

      // Without a span, the current scope is captured. With one, a child scope of the span is
      // captured.
      runInContext <- maybeSpan.fold(ContextManager[F].captureScope) { span =>
        Tracer[F].childScope(span.context)(ContextManager[F].captureScope)
      }

      tracing <- maybeSpan.traverse { span =>
        for {
          response <- Ref.of[F, Option[Response[F]]](None)
        } yield new ClientInstrumentationMiddleware.TraceRecording(
          span,
          response,
          prelude,
          tracingConfig,
        )
      }

      // the span is ended here if starting the metrics recording fails
      recording <- Temporal[F].unit.flatMap {
        // The Temporal unit flatMap defers choosing the branch, so onError also covers failures
        // raised while the recorder starts.
        _ =>
          if (metered) runInContext(recorder.start(request, prelude)).map(_.some)
          else none[ClientMetricsRecorder.Exchange[F]].pure[F]
      }.onError {
        // The error is re-raised after the span ends. Real time is used because no completion
        // exists yet to supply a timestamp.
        case _ =>
          Temporal[F].realTime.flatMap(timestamp => runInContext(maybeSpan.traverse_(_.end(timestamp))))
      }

      // Completion receives two callbacks, one for the metrics recording and one for the span
      // finish, and each gets the terminal data.
      completion <- ExchangeCompletion.create[F](
        start,
        { terminal =>
          recording.traverse_(_.record(terminal.elapsed, terminal.error))
        },
        { terminal =>
          runInContext(tracing.traverse_(_.finish(terminal)))
        },
      )
    } yield new ClientInstrumentationMiddleware.Exchange(
      completion,
      runInContext,
      tracing,
      recording,
    )

}

/**
 * The recorder is created once in F. Every client wrapped by the returned function shares that
 * recorder.
 */
private[client] object ClientInstrumentationMiddleware {
  def create[F[_]: Temporal: MeterProvider: Tracer: ContextManager](
      metricsConfig: ClientMetricsConfig,
      tracingConfig: ClientTracingConfig,
  ): F[Client[F] => Client[F]] =
    ClientMetricsRecorder
      .create[F](metricsConfig)
      .map { recorder => client =>
        new ClientInstrumentationMiddleware(recorder, metricsConfig, tracingConfig)
          .apply(client)
      }

  final private class TraceRecording[F[_]: Temporal](
      span: Span[F],
      response: Ref[F, Option[Response[F]]],
      request: RequestPrelude,
      config: ClientTracingConfig,
  ) {

    def hasResponse: F[Boolean] =
      response.get.map(_.nonEmpty)

    def observeResponse(value: Response[F]): F[Unit] =
      // Only the response without its body is stored, which is enough for status checks and
      // attributes.
      response.set(Some(value.withBodyStream(Stream.empty)))

    def finish(terminal: ExchangeCompletion.Terminal): F[Unit] = {
      val provider = config.spanDataProvider

      response.get
        .map { result =>
          // A status error needs both a response and a classifier match. A terminal error without
          // any response still sets the Error status below.
          val statusError = result.exists(r => config.errorClassifier.isError(request, r.responsePrelude))
          // For example, a classified error response plus a terminal error yields response, error
          // and exception attributes combined.
          val attributes = result.fold(Attributes.empty) { r =>
            provider.responseAttributes(r) ++
              (if (statusError) provider.errorAttributes(request, r.responsePrelude)
               else Attributes.empty)
          } ++ terminal.error.fold(Attributes.empty)(provider.exceptionAttributes)

          (result, statusError, attributes)
        }
        .flatMap { case (result, statusError, attributes) =>
          for {
            _ <- span.addAttributes(attributes)
            _ <- span.setStatus(StatusCode.Error).whenA(statusError || terminal.error.nonEmpty)
            _ <- terminal.error.traverse_(span.recordException(_))
          } yield ()
        }
        .guarantee(span.end(terminal.timestamp))
    }
  }

  final private class Exchange[F[_]: Temporal](
      completion: ExchangeCompletion[F],
      val runInContext: FunctionK[F, F],
      tracing: Option[TraceRecording[F]],
      recording: Option[ClientMetricsRecorder.Exchange[F]],
  ) {

    private def hasResponse: F[Boolean] =
      // The metrics recording answers when it exists. Otherwise tracing answers, and with neither
      // the result is false.
      recording.fold(tracing.fold(false.pure[F])(_.hasResponse))(_.hasResponse)

    def observeRequest(request: Request[F]): Request[F] =
      recording.fold(request)(_.observeRequest(request))

    // once a response was observed, completion happens when it is released
    def finishAcquisition(exit: Resource.ExitCase): F[Unit] =
      hasResponse.ifM(
        Temporal[F].unit,
        completion.finish(
          exit match {
            // Only an errored exit carries an error. Success and cancellation finish with None.
            case Resource.ExitCase.Errored(e) => Some(e)
            case _ => None
          }
        )
      )

    def observeResponse(request: RequestPrelude, response: Response[F]): Resource[F, Response[F]] =
      Resource.make(
        for {
          _ <- tracing.traverse_(_.observeResponse(response))
          // Tracing stores the response the base client returned. The metrics recorder may return
          // a different response, and the body of that one is wrapped.
          response <- recording.fold(response.pure[F])(_.observeResponse(request, response))
        } yield response.withBodyStream(observeBody(response.body))
      )(_ => completion.finish(None))

    private def observeBody(body: Stream[F, Byte]): Stream[F, Byte] = {
      val observed = Stream
        .eval(Ref.of[F, Option[Throwable]](None))
        .flatMap { error =>
          body.scope
            .handleErrorWith { e =>
              // The body error is stored before being re-raised, so the consumer still sees it and
              // the finalizer reports it to completion.
              Stream.exec(error.set(Some(e))) ++ Stream.raiseError[F](e)
            }
            .onFinalize(
              error.get
                .flatMap(completion.finish)
            )
        }

      // When a span exists, body effects run in its scope.
      if (tracing.nonEmpty) observed.translate(runInContext)
      else observed
    }
  }
}
